package de.quavaro.soap;

/**
 * Request payload: RA ID, PKCS#10 text, alternative names, role, additional name, e-mail and org
 * unit, and the publish flag.
 */
public class QUAVAROTypesRequestData {

    private int Serial;
    private int RaID;
    private String PKCS10;
    private String[] AltNames;
    private String Role;
    private String AddName;
    private String AddEMail;
    private String AddOrgUnit;
    private boolean Publish;

    /**
     * @return the Serial
     */
    public int getSerial() {
        return Serial;
    }

    /**
     * @param Serial the Serial to set
     */
    public void setSerial(int Serial) {
        this.Serial = Serial;
    }

    /**
     * @return the RaID
     */
    public int getRaID() {
        return RaID;
    }

    /**
     * @param RaID the RaID to set
     */
    public void setRaID(int RaID) {
        this.RaID = RaID;
    }

    /**
     * @return the PKCS10
     */
    public String getPKCS10() {
        return PKCS10;
    }

    /**
     * @param PKCS10 the PKCS10 to set
     */
    public void setPKCS10(String PKCS10) {
        this.PKCS10 = PKCS10;
    }

    /**
     * @return the AltNames
     */
    public String[] getAltNames() {
        return AltNames;
    }

    /**
     * @param AltNames the AltNames to set
     */
    public void setAltNames(String[] AltNames) {
        this.AltNames = AltNames;
    }

    /**
     * @return the Role
     */
    public String getRole() {
        return Role;
    }

    /**
     * @param Role the Role to set
     */
    public void setRole(String Role) {
        this.Role = Role;
    }

    /**
     * @return the AddName
     */
    public String getAddName() {
        return AddName;
    }

    /**
     * @param AddName the AddName to set
     */
    public void setAddName(String AddName) {
        this.AddName = AddName;
    }

    /**
     * @return the AddEMail
     */
    public String getAddEMail() {
        return AddEMail;
    }

    /**
     * @param AddEMail the AddEMail to set
     */
    public void setAddEMail(String AddEMail) {
        this.AddEMail = AddEMail;
    }

    /**
     * @return the AddOrgUnit
     */
    public String getAddOrgUnit() {
        return AddOrgUnit;
    }

    /**
     * @param AddOrgUnit the AddOrgUnit to set
     */
    public void setAddOrgUnit(String AddOrgUnit) {
        this.AddOrgUnit = AddOrgUnit;
    }

    /**
     * @return the Publish
     */
    public boolean isPublish() {
        return Publish;
    }

    /**
     * @param Publish the Publish to set
     */
    public void setPublish(boolean Publish) {
        this.Publish = Publish;
    }
}

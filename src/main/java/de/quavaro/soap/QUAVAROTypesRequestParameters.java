/*
 * Parameters of a certificate request. Subject alternative names are held twice: as the string
 * array SubjectAltNames and as a transient list of SubjectAltName objects. init rebuilds the list
 * from the array, and the list setter rebuilds the array from the list. The array setter calls
 * init at once, and getSANs calls it on every read, so the returned list always matches the
 * current array.
 */
package de.quavaro.soap;

import de.quavaro.datatypes.SubjectAltName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class QUAVAROTypesRequestParameters implements QUAVAROTypesSerializable {

    private int RaID;
    private String Subject;
    private String[] SubjectAltNames;
    /**
     * Transient cache derived from SubjectAltNames; it is null whenever the array is null.
     */
    private transient List<SubjectAltName> SANs;
    private String Role;
    private Date NotBefore;
    private Date NotAfter;
    private String AdditionalName;
    private String AdditionalEMail;
    private String AdditionalUnit;

    public int getRaID() {
        return RaID;
    }

    public void setRaID(int value) {
        RaID = value;
    }

    public String getSubject() {
        return Subject;
    }

    public void setSubject(String value) {
        Subject = value;
    }

    public String[] getSubjectAltNames() {
        return SubjectAltNames;
    }

    public void setSubjectAltNames(String[] sans) {
        SubjectAltNames = sans;
        init();
    }

    @Override
    public void init() {
        if (SubjectAltNames == null) {
            // A null array clears the list to null, unlike the extended parameters, whose e-mail
            // list becomes empty instead.
            SANs = null;
            return;
        }
        // Presized to the array length; each string is converted by SubjectAltName.getFromString
        // in array order.
        SANs = new ArrayList<SubjectAltName>(SubjectAltNames.length);
        for (String san : SubjectAltNames) {
            SANs.add(SubjectAltName.getFromString(san));
        }
    }

    public List<SubjectAltName> getSANs() {
        // Reparses on each call and returns a new list, so edits to a previously returned list or
        // to a list passed to the list setter are not reflected; values pass through toString and
        // getFromString.
        init();
        return SANs;
    }

    /**
     * Overloads the array setter, so passing a bare null literal does not compile without a cast.
     */
    public void setSubjectAltNames(List<SubjectAltName> SANs) {
        this.SANs = SANs;
        // The list must be non-null because size() is called on it.
        SubjectAltNames = new String[SANs.size()];
        int i = 0;
        for (SubjectAltName san : SANs) {
            // Example: a two-entry list yields a two-element array holding each entry's toString
            // in list order.
            SubjectAltNames[i] = san.toString();
            i++;
        }
    }

    public String getRole() {
        return Role;
    }

    public void setRole(String value) {
        Role = value;
    }

    public Date getNotBefore() {
        return NotBefore;
    }

    public void setNotBefore(Date value) {
        NotBefore = value;
    }

    public Date getNotAfter() {
        return NotAfter;
    }

    public void setNotAfter(Date value) {
        NotAfter = value;
    }

    public String getAdditionalName() {
        return AdditionalName;
    }

    public void setAdditionalName(String value) {
        AdditionalName = value;
    }

    public String getAdditionalEMail() {
        return AdditionalEMail;
    }

    public void setAdditionalEMail(String value) {
        AdditionalEMail = value;
    }

    public String getAdditionalUnit() {
        return AdditionalUnit;
    }

    public void setAdditionalUnit(String value) {
        AdditionalUnit = value;
    }
}

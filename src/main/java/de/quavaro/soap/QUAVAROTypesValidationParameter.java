package de.quavaro.soap;

/**
 * One way to validate a domain name: the name, the validation method, the e-mail address the
 * challenge goes to and the ADNs it stands for.
 */
public class QUAVAROTypesValidationParameter {

    /**
     * Capitalised to match the service's element names; readValue matches member names to fields
     * exactly.
     */
    private String Name;
    private String Method;
    private String EMail;
    private String[] ADNs;

    public String getName() {
        return Name;
    }

    public void setName(String value) {
        this.Name = value;
    }

    public String getMethod() {
        return Method;
    }

    public void setMethod(String value) {
        this.Method = value;
    }

    public String getEMail() {
        return EMail;
    }

    public void setEMail(String value) {
        this.EMail = value;
    }

    public String[] getADNs() {
        return ADNs;
    }

    /**
     * Stores the array as given, without a copy.
     */
    public void setADNs(String[] value) {
        this.ADNs = value;
    }
}

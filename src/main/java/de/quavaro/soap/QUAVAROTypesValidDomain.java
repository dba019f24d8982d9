package de.quavaro.soap;

/**
 * A domain for which an RA may have certificates issued, with its type.
 */
public class QUAVAROTypesValidDomain {

    /**
     * Field names match the service's element names exactly, since readValue looks up fields by
     * member name.
     */
    private String Name;
    private String Type;

    public String getName() {
        return Name;
    }

    public void setName(String value) {
        this.Name = value;
    }

    public String getType() {
        return Type;
    }

    public void setType(String value) {
        this.Type = value;
    }
}

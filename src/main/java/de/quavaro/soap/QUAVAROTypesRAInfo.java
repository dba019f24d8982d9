/*
 * Mutable bean pairing an integer ID and a name with an array of DNPrefixes strings.
 */
package de.quavaro.soap;

public class QUAVAROTypesRAInfo {

    private int ID;
    private String Name;
    private String[] DNPrefixes;

    public int getID() {
        return ID;
    }

    public void setID(int value) {
        ID = value;
    }

    public String getName() {
        return Name;
    }

    public void setName(String value) {
        Name = value;
    }

    /**
     * Returns the stored array itself, so callers can change its elements.
     */
    public String[] getDNPrefixes() {
        return DNPrefixes;
    }

    public void setDNPrefixes(String[] value) {
        DNPrefixes = value;
    }
}

/*
 * Pairs an RA id with a list of allowed strings; it is what getACLs returns, what setACL sends and
 * what a domain list carries.
 */
package de.quavaro.soap;

public class QUAVAROTypesDomainACL {

    private int RaID;
    private String[] Allowed;

    public int getRaID() {
        return RaID;
    }

    public void setRaID(int value) {
        this.RaID = value;
    }

    public String[] getAllowed() {
        return Allowed;
    }

    public void setAllowed(String[] value) {
        this.Allowed = value;
    }
}

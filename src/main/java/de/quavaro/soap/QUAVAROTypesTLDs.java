/*
 * Wraps one string array, which is stored and returned by reference without copying.
 */
package de.quavaro.soap;

public class QUAVAROTypesTLDs {

    private String[] TLDs;

    public void setTLDs(String[] values) {
        TLDs = values;
    }

    public String[] getTLDs() {
        return TLDs;
    }
}

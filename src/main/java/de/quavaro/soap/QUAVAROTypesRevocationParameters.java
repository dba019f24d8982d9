/*
 * Holds the reason text for a revocation, with a plain getter and setter.
 */
package de.quavaro.soap;

public class QUAVAROTypesRevocationParameters {

    private String Reason;

    public String getReason() {
        return Reason;
    }

    public void setReason(String value) {
        Reason = value;
    }
}

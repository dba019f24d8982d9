/*
 * Carries the two counts returned by getCAStatus as plain ints; both read 0 until set and are not
 * checked for range.
 */
package de.quavaro.soap;

public class QUAVAROTypesCAStatus {

    private int RequestNewCount;
    private int RevocationNewCount;

    public int getRequestNewCount() {
        return RequestNewCount;
    }

    public void setRequestNewCount(int value) {
        this.RequestNewCount = value;
    }

    public int getRevocationNewCount() {
        return RevocationNewCount;
    }

    public void setRevocationNewCount(int value) {
        this.RevocationNewCount = value;
    }
}

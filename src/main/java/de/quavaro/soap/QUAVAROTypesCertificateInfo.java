/*
 * Carries the reply of getCertificateInfo, which is looked up by a BigInteger certificate serial,
 * while the request serial it holds is a plain int.
 */
package de.quavaro.soap;

public class QUAVAROTypesCertificateInfo {

    /**
     * Matches the int type taken by getRequestInfo and getCertificateByRequestSerial.
     */
    private int RequestSerial;
    private boolean Publish;
    private String Role;
    private String Status;
    private String PEM;

    public int getRequestSerial() {
        return RequestSerial;
    }

    public void setRequestSerial(int value) {
        this.RequestSerial = value;
    }

    public boolean getPublish() {
        return Publish;
    }

    public void setPublish(boolean value) {
        this.Publish = value;
    }

    public String getRole() {
        return Role;
    }

    public void setRole(String value) {
        this.Role = value;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String value) {
        this.Status = value;
    }

    public String getPEM() {
        return PEM;
    }

    public void setPEM(String value) {
        this.PEM = value;
    }
}

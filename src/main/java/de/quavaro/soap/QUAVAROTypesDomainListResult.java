/*
 * Carries the listDomains reply: a Change string, the domain entries and an ACL; Result and ACL
 * are kept by reference, and each is null until set.
 */
package de.quavaro.soap;

public class QUAVAROTypesDomainListResult {

    private String Change;
    private QUAVAROTypesDomain[] Result;
    private QUAVAROTypesDomainACL ACL;

    public String getChange() {
        return Change;
    }

    public void setChange(String value) {
        this.Change = value;
    }

    public QUAVAROTypesDomain[] getResult() {
        return Result;
    }

    public void setResult(QUAVAROTypesDomain[] value) {
        this.Result = value;
    }

    public QUAVAROTypesDomainACL getACL() {
        return ACL;
    }

    public void setACL(QUAVAROTypesDomainACL value) {
        this.ACL = value;
    }
}

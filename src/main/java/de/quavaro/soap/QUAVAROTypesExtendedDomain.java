/*
 * Extends the domain entry with validation details: a method, a version string, the challenge mail
 * address, when that mail was last sent and a validity end date.
 */
package de.quavaro.soap;

import java.util.Date;

public class QUAVAROTypesExtendedDomain extends QUAVAROTypesDomain {

    private String Method;
    private String BRVersion;
    private String ChallengeMailAddress;
    /**
     * Dates are stored and returned as the same objects, so changing a returned Date changes this
     * entry; the inherited getFormattedApprovedDate does not cover these dates.
     */
    private Date LastChallengeMailSent;
    private Date ValidUntil;

    public String getMethod() {
        return Method;
    }

    public void setMethod(String Method) {
        this.Method = Method;
    }

    public String getBRVersion() {
        return BRVersion;
    }

    public void setBRVersion(String BRVersion) {
        this.BRVersion = BRVersion;
    }

    public String getChallengeMailAddress() {
        return ChallengeMailAddress;
    }

    public void setChallengeMailAddress(String ChallengeMailAddress) {
        this.ChallengeMailAddress = ChallengeMailAddress;
    }

    public Date getLastChallengeMailSent() {
        return LastChallengeMailSent;
    }

    public void setLastChallengeMailSent(Date LastChallengeMailSent) {
        this.LastChallengeMailSent = LastChallengeMailSent;
    }

    public Date getValidUntil() {
        return ValidUntil;
    }

    public void setValidUntil(Date ValidUntil) {
        this.ValidUntil = ValidUntil;
    }
}

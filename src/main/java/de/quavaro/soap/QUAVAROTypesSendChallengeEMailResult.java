package de.quavaro.soap;

import java.util.Date;

/**
 * Result of sending a challenge e-mail: a change marker and when the last one was sent.
 */
public class QUAVAROTypesSendChallengeEMailResult {

    private String Change;
    private Date LastChallengeEMailSent;

    /**
     * @return the Change
     */
    public String getChange() {
        return Change;
    }

    /**
     * @param Change the Change to set
     */
    public void setChange(String Change) {
        this.Change = Change;
    }

    /**
     * @return the LastChallengeEMailSent
     */
    public Date getLastChallengeEMailSent() {
        return LastChallengeEMailSent;
    }

    /**
     * @param LastChallengeEMailSent the LastChallengeEMailSent to set
     */
    public void setLastChallengeEMailSent(Date LastChallengeEMailSent) {
        this.LastChallengeEMailSent = LastChallengeEMailSent;
    }
}

/*
 * Extends the base object info with an RaID, a count of unconfirmed e-mails, additional name,
 * e-mail and unit strings, and a NotBefore date. Every field except the e-mail count has a plain
 * getter and setter. The count has only a getter and also drives isApprovable.
 */
package de.quavaro.soap;

import java.util.Date;

public class QUAVAROTypesExtendedObjectInfo extends QUAVAROTypesObjectInfo {

    private int RaID;
    /**
     * No setter is declared for this field, so nothing in this class ever assigns it; it starts at
     * 0.
     */
    private int UnconfirmedEMails;
    private String AdditionalName;
    private String AdditionalEMail;
    private String AdditionalUnit;
    private Date NotBefore;

    public int getUnconfirmedEMails() {
        return UnconfirmedEMails;
    }

    /**
     * True only when the count is exactly zero, so a default-initialised object (count 0) reports
     * approvable and any positive or negative count does not.
     */
    public boolean isApprovable() {
        return UnconfirmedEMails == 0;
    }

    public int getRaID() {
        return RaID;
    }

    public void setRaID(int RaID) {
        this.RaID = RaID;
    }

    public String getAdditionalName() {
        return AdditionalName;
    }

    public void setAdditionalName(String AdditionalName) {
        this.AdditionalName = AdditionalName;
    }

    public String getAdditionalEMail() {
        return AdditionalEMail;
    }

    public void setAdditionalEMail(String AdditionalEMail) {
        this.AdditionalEMail = AdditionalEMail;
    }

    public String getAdditionalUnit() {
        return AdditionalUnit;
    }

    public void setAdditionalUnit(String AdditionalUnit) {
        this.AdditionalUnit = AdditionalUnit;
    }

    public Date getNotBefore() {
        return NotBefore;
    }

    public void setNotBefore(Date NotBefore) {
        this.NotBefore = NotBefore;
    }
}

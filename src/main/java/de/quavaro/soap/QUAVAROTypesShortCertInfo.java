/*
 * Compact certificate summary holding the serial, the SubjectDN string, an RaID and the NotAfter
 * date. Each field has a getter and setter with no validation.
 */
package de.quavaro.soap;

import java.math.BigInteger;
import java.util.Date;

public class QUAVAROTypesShortCertInfo {

    /**
     * BigInteger, so serials wider than a long still fit.
     */
    private BigInteger Serial;
    private String SubjectDN;
    private int RaID;
    private Date NotAfter;

    public BigInteger getSerial() {
        return Serial;
    }

    public void setSerial(BigInteger Serial) {
        this.Serial = Serial;
    }

    public String getSubjectDN() {
        return SubjectDN;
    }

    public void setSubjectDN(String SubjectDN) {
        this.SubjectDN = SubjectDN;
    }

    public int getRaID() {
        return RaID;
    }

    public void setRaID(int RaID) {
        this.RaID = RaID;
    }

    public Date getNotAfter() {
        return NotAfter;
    }

    public void setNotAfter(Date NotAfter) {
        this.NotAfter = NotAfter;
    }
}

/*
 * Mutable bean holding a serial, subject, e-mail, role and date for one object, with a getter and
 * setter per field and no validation; extended object info adds further fields.
 */
package de.quavaro.soap;

import java.math.BigInteger;
import java.util.Date;

public class QUAVAROTypesObjectInfo {

    private BigInteger Serial;
    private String Subject;
    private String EMail;
    private String Role;
    /**
     * Named like its type: Java reads Date in type positions as java.util.Date and in expressions
     * as this field.
     */
    private Date Date;

    public BigInteger getSerial() {
        return Serial;
    }

    public void setSerial(BigInteger value) {
        Serial = value;
    }

    public String getSubject() {
        return Subject;
    }

    public void setSubject(String value) {
        Subject = value;
    }

    public String getEMail() {
        return EMail;
    }

    public void setEMail(String value) {
        EMail = value;
    }

    public String getRole() {
        return Role;
    }

    public void setRole(String value) {
        Role = value;
    }

    public Date getDate() {
        return Date;
    }

    public void setDate(Date value) {
        Date = value;
    }
}

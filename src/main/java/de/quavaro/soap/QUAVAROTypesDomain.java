/*
 * Describes one domain entry, as found in the Result array of QUAVAROTypesDomainListResult;
 * besides plain accessors it offers a display form of the approval date.
 */
package de.quavaro.soap;

import java.text.SimpleDateFormat;
import java.util.Date;

public class QUAVAROTypesDomain {

    private String Name;
    private String Type;
    private boolean Secret;
    private boolean Approved;

    private Date ApprovedDate;

    public String getName() {
        return Name;
    }

    public void setName(String value) {
        this.Name = value;
    }

    public String getType() {
        return Type;
    }

    public void setType(String value) {
        this.Type = value;
    }

    public boolean isSecret() {
        return Secret;
    }

    public void setSecret(boolean value) {
        this.Secret = value;
    }

    public boolean isApproved() {
        return Approved;
    }

    public void setApproved(boolean value) {
        this.Approved = value;
    }

    public Date getApprovedDate() {
        return ApprovedDate;
    }

    /**
     * Returns a single space when no approval date is set, otherwise day.month.year with a
     * two-digit day and month and a four-digit year; the formatter is built on each call with the
     * default locale and time zone.
     */
    public String getFormattedApprovedDate() {
        SimpleDateFormat formattedDate = new SimpleDateFormat("dd.MM.yyyy");
        if (ApprovedDate == null) {
            return " ";
        }
        return formattedDate.format(ApprovedDate);
    }

    public void setApprovedDate(Date value) {
        this.ApprovedDate = value;
    }
}

/*
 * Common base for request and revocation records. It keeps the submitted, approved and deleted
 * dates as strings and holds parsed Date copies in transient fields. Each date setter calls init,
 * which reparses all three strings; the Date getters return only what the most recent init
 * produced. The submitted date should be set first, because init parses it unconditionally while
 * the other two may be absent.
 */
package de.quavaro.soap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class QUAVAROTypesReqRevInfo implements QUAVAROTypesSerializable {

    private int Serial;
    private String Status;
    private String DateSubmitted;
    private String DateApproved;
    private String DateDeleted;
    /**
     * Parsed forms of the string fields, rebuilt by init and left out of Java serialization.
     */
    private transient Date submitted;
    private transient Date approved;
    private transient Date deleted;
    /**
     * Dates are parsed with English day and month names and a trailing zone name, for example "Mon
     * Mar 3 14:05:09 2014 CET". SimpleDateFormat is not thread-safe, so this shared instance is
     * only used while holding its lock, as init does.
     */
    public static final SimpleDateFormat parseFormat = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy z", Locale.ENGLISH);

    public int getSerial() {
        return Serial;
    }

    public void setSerial(int value) {
        Serial = value;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String value) {
        Status = value;
    }

    public String getDateSubmitted() {
        return DateSubmitted;
    }

    /**
     * Returns the parsed Date, which is null until a setter or an explicit call has run init.
     */
    public Date getDateDateSubmitted() {
        return submitted;
    }

    public void setDateSubmitted(String value) {
        DateSubmitted = value;
        init();
    }

    public String getDateApproved() {
        return DateApproved;
    }

    public Date getDateDateApproved() {
        return approved;
    }

    public void setDateApproved(String value) {
        DateApproved = value;
        init();
    }

    public String getDateDeleted() {
        return DateDeleted;
    }

    public Date getDateDateDeleted() {
        return deleted;
    }

    public void setDateDeleted(String value) {
        DateDeleted = value;
        init();
    }

    @Override
    public void init() {
        // Only checked when assertions are enabled; otherwise a null value goes straight to parse.
        assert DateSubmitted != null;
        try {
            synchronized (parseFormat) {
                submitted = parseFormat.parse(DateSubmitted);
                // Approval and deletion dates are optional: a null string maps to a null Date
                // instead of failing.
                approved = DateApproved == null ? null : parseFormat.parse(DateApproved);
                deleted = DateDeleted == null ? null : parseFormat.parse(DateDeleted);
            }
        } catch (ParseException ex) {
            // Rethrown unchecked with the parser's message; any date parsed earlier in this call
            // stays assigned, so a bad approval string still leaves the new submitted date in
            // place.
            throw new IllegalStateException("Couldn't parse a date in request: " + ex.getMessage());
        }
    }
}

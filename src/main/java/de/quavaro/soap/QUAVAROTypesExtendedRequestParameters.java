/*
 * Adds validity days and e-mail addresses to request parameters; init first runs the parent's
 * init, then copies the address array into a list exposed by getEmails.
 */
package de.quavaro.soap;

import de.quavaro.validators.Email;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QUAVAROTypesExtendedRequestParameters extends QUAVAROTypesRequestParameters {

    private Email[] EMailAddresses;
    /**
     * Transient and null until init runs; getEmails returns whatever init last built.
     */
    private transient List<Email> emails;
    private Integer ValidityDays;

    public List<Email> getEmails() {
        return emails;
    }

    public Integer getValidityDays() {
        return ValidityDays;
    }

    public void setValidityDays(Integer value) {
        ValidityDays = value;
    }

    @Override
    public void init() {
        super.init();
        // A missing array yields an empty list rather than null, so callers of getEmails after
        // init need no null check.
        if (EMailAddresses == null) {
            emails = new ArrayList<Email>();
            return;
        }
        // Wrapped in an ArrayList so entries can be added or removed without touching the array.
        emails = new ArrayList<Email>(Arrays.asList(EMailAddresses));
    }
}

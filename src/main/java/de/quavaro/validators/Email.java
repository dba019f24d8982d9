package de.quavaro.validators;

/**
 * An e-mail address of a request, as the Registration service sends it: local part, domain and
 * the serial of the request it belongs to.
 */
public class Email {

    /**
     * Filled by reflection from the service's elements; the names must match them exactly.
     */
    private String Local;
    private String Domain;
    private Long RequestSerial;

    /**
     * @return the serial of the request the address belongs to
     */
    public Long getRequestSerial() {
        // Null if the answer had no RequestSerial.
        return RequestSerial;
    }

    /**
     * @return the address, local@domain
     */
    @Override
    public String toString() {
        // A missing part prints as "null".
        return Local + "@" + Domain;
    }
}

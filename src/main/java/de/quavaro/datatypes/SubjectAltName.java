package de.quavaro.datatypes;

/**
 * A subject alternative name in the service's text form "type:value", e.g. "DNS:www.example.org"
 * or "email:jane@example.org".
 */
public class SubjectAltName {

    private final String type;
    private final String value;

    private SubjectAltName(String type, String value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Parses "type:value".
     *
     * @param san the text form
     * @return the alternative name
     * @throws IllegalArgumentException if the text has no type part
     */
    public static SubjectAltName getFromString(String san) {
        int colon = san.indexOf(':');
        // Rejects both a missing colon (-1) and an empty type (colon at 0, as in ":x"). An empty
        // value, as in "DNS:", is accepted.
        if (colon < 1) {
            throw new IllegalArgumentException("Subject alternative name without type: " + san);
        }
        // Only the first colon splits, so "URI:a:b" keeps "a:b" as the value.
        return new SubjectAltName(san.substring(0, colon), san.substring(colon + 1));
    }

    /**
     * @return the text form "type:value"
     */
    @Override
    public String toString() {
        return type + ":" + value;
    }
}

package de.quavaro.datatypes;

/**
 * A certificate role of the CA, such as "User" or "Web Server", as getCAInfo().getRoles() lists
 * them.
 */
public class Role {

    private final String name;

    /**
     * @param name the role's name as the CA lists it
     */
    public Role(String name) {
        this.name = name;
    }

    /**
     * @return the role's name, as the service expects it
     */
    @Override
    public String toString() {
        // The name is returned unchanged, so a Role reaches the service as its plain text.
        return name;
    }
}

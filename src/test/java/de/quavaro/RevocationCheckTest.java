package de.quavaro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** TLS revocation checking on, nothing revoked; a JVM of its own: the JDK reads the setting once. */
class RevocationCheckTest extends StandInTestBase {

    @Test
    void acceptsServerCertificateNotRevoked() throws Exception {
        // Set before this JVM's first handshake, which is the only time the setting is read.
        client.setCheckRevocation(true);
        assertEquals(1, client.getRegistration().getCAInfo().getRALoginID());
    }
}

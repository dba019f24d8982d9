/*
 * Turns on the client's TLS revocation checking, revokes the CA's server certificate, then expects
 * the next Registration call to fail its TLS handshake with a revoked-certificate message.
 */
package de.quavaro;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.net.ssl.SSLHandshakeException;
import org.junit.jupiter.api.Test;

/** TLS revocation checking on, the server certificate revoked before the JVM's first handshake. */
class RevocationCheckRevokedTest extends StandInTestBase {

    @Test
    void refusesRevokedServerCertificate() throws Exception {
        client.setCheckRevocation(true);
        ca.revoke(ca.serverCert.getSerialNumber());
        Exception refused = assertThrows(SSLHandshakeException.class, () -> client.getRegistration().getCAInfo());
        assertTrue(refused.getMessage().contains("Certificate has been revoked"), refused.getMessage());
    }
}

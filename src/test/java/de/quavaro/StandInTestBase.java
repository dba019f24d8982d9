package de.quavaro;

import de.quavaro.standin.StandInCA;
import de.quavaro.tools.Cryptography;
import de.quavaro.tools.DFNPKIClient;

import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the stand-in CA in-process on a free port, trusts it, and logs a client in as RA 1.
 */
public abstract class StandInTestBase {

    protected static StandInCA ca;
    protected static DFNPKIClient client;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Port 0 picks a free port; getPort returns the one actually bound.
        ca = new StandInCA(0, "TestCA", Files.createTempDirectory("standin").toFile(), "secret", "example.org");
        // Set before any TLS connection in this JVM, since the default trust store is read only
        // once.
        System.setProperty("javax.net.ssl.trustStore", ca.trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        client = connect(new DFNPKIClient("TestCA"));
        client.loadRAFromPKCS12(ca.raStore.getPath(), "secret".toCharArray());
    }

    @AfterAll
    static void stopStandIn() {
        ca.stop();
    }

    /**
     * Points a client at the stand-in.
     */
    protected static DFNPKIClient connect(DFNPKIClient pki) {
        pki.setPublicHostname("localhost:" + ca.getPort());
        pki.setRAHostname("localhost:" + ca.getPort());
        return pki;
    }

    protected static KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Every call makes a new 2048-bit RSA pair, so no two requests share a key.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Submits a request through Public with PIN "1234" for RA 1.
     *
     * @return its serial
     */
    protected static int submit(String subject, String role, String... altNames) throws Exception {
        KeyPair keys = newKeys();
        String pkcs10 = Cryptography.createPKCS10(subject, keys.getPublic(), keys.getPrivate());
        // For RA 1 with PIN "1234", which later tests use for revocations through Public; publish
        // is false.
        return client.getPublic().newRequest(1, pkcs10, altNames, role, "1234", "Jane Doe", "jane@example.org",
            "IT", false);
    }

    /**
     * Approves a request the way the README's example does.
     */
    protected static void approve(int serial) throws Exception {
        // The signature is detached and covers exactly these bytes; altered bytes are refused.
        byte[] raw = client.getRegistration().getRawRequest(serial);
        String signature = Cryptography.createPKCS7Signed(raw, client.getRAPrivateKey(), client.getRACertificate());
        client.getRegistration().approveRequest(serial, raw, signature);
    }
}

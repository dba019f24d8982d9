/*
 * Tests how DFNPKIClient logs in as an RA and what the Public service answers. Login is tried from
 * a PKCS#12 stream and from a loaded KeyStore, each time with the file `ca.raStore`, password
 * "secret" and alias "ra". Bad key material and settings are refused. A request is submitted and
 * then read back as info, as a text printout and as a PDF printout. Date parsing of
 * QUAVAROTypesRequestInfo is run on several threads at once. Unknown revocations are refused, and
 * the CA info and valid domains are checked per RA.
 */
package de.quavaro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quavaro.datatypes.Role;
import de.quavaro.datatypes.SubjectAltName;
import de.quavaro.soap.QUAVAROPublic;
import de.quavaro.soap.QUAVAROTypesCAInfo;
import de.quavaro.soap.QUAVAROTypesRequestInfo;
import de.quavaro.soap.QUAVAROTypesValidDomain;
import de.quavaro.tools.Cryptography;
import de.quavaro.tools.DFNPKIClient;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class LoginAndPublicTest extends StandInTestBase {

    @Test
    void logsInAsRAFromFileStreamAndKeyStore() throws Exception {
        // The base class's client is already logged in as RA 1.
        assertEquals(1, client.getRegistration().getCAInfo().getRALoginID());

        DFNPKIClient fromStream = connect(new DFNPKIClient("TestCA"));
        fromStream.loadRAFromPKCS12(new FileInputStream(ca.raStore), "secret".toCharArray());
        assertEquals(1, fromStream.getRegistration().getCAInfo().getRALoginID());

        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(ca.raStore), "secret".toCharArray());
        DFNPKIClient fromStore = connect(new DFNPKIClient("TestCA"));
        fromStore.loadRAFromKeystore(store, "ra", "secret".toCharArray());
        assertEquals(1, fromStore.getRegistration().getCAInfo().getRALoginID());
        assertEquals(ca.raCert, fromStore.getRACertificate());
    }

    @Test
    void refusesBadKeyMaterialAndSettings() throws Exception {
        DFNPKIClient pki = connect(new DFNPKIClient("TestCA"));
        // With a null stream there is no entry "nobody", and the message starts with "Key entry
        // not found".
        Exception noEntry = assertThrows(Exception.class,
            () -> pki.loadRAFromProvider("PKCS12", null, "nobody", "secret".toCharArray()));
        assertTrue(noEntry.getMessage().startsWith("Key entry not found"), noEntry.getMessage());

        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(ca.raStore), "secret".toCharArray());
        // Stores the RA's key again under "alone" with a chain holding only the RA's own
        // certificate. Loading that entry is refused as a missing chain.
        store.setKeyEntry("alone", store.getKey("ra", "secret".toCharArray()), "secret".toCharArray(),
            new Certificate[]{ca.raCert});
        Exception noChain = assertThrows(Exception.class,
            () -> pki.loadRAFromKeystore(store, "alone", "secret".toCharArray()));
        assertEquals("Certificate chain missing.", noChain.getMessage());

        // A null store and a null hostname fail with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> pki.loadRAFromKeystore(null, "ra", null));
        assertThrows(IllegalArgumentException.class, () -> pki.setRAHostname(null));
        // without a client certificate the RA services refuse
        assertThrows(Exception.class, () -> pki.getRegistration().getCAInfo());
    }

    @Test
    void submitsAndInspectsARequest() throws Exception {
        QUAVAROPublic pub = client.getPublic();
        KeyPair keys = newKeys();
        String pkcs10 = Cryptography.createPKCS10("CN=www.example.org,O=Example,C=DE", keys.getPublic(), keys.getPrivate());
        // Submitted twice with the same key: once with SANs as strings and a role name, once with
        // SubjectAltName objects and a Role. The later serial is expected to be greater.
        int first = pub.newRequest(1, pkcs10, new String[]{"DNS:www.example.org"}, "Web Server", "1234",
            "Jane Doe", "jane@example.org", "IT", true);
        List<SubjectAltName> sans = List.of(SubjectAltName.getFromString("DNS:www.example.org"),
            SubjectAltName.getFromString("email:jane@example.org"));
        int serial = pub.newRequest(1, pkcs10, sans, new Role("Web Server"), "1234", "Jane Doe",
            "jane@example.org", "IT", true);
        assertTrue(serial > first);

        QUAVAROTypesRequestInfo info = pub.getRequestInfo(1, serial, "1234");
        assertEquals("NEW", info.getStatus());
        assertEquals("CN=www.example.org,O=Example,C=DE", info.getParameters().getSubject());
        assertEquals("[DNS:www.example.org, email:jane@example.org]", info.getParameters().getSANs().toString());
        // The submit date must lie within a minute of now. The approval date stays null while the
        // status is NEW.
        assertTrue(Math.abs(info.getDateDateSubmitted().getTime() - System.currentTimeMillis()) < 60000);
        assertNull(info.getDateDateApproved());
        // The digest is compared with Cryptography.sha1 of the public key's encoded form, using
        // ":" as separator.
        assertEquals(Cryptography.sha1(keys.getPublic().getEncoded(), ":", true), info.getPublicKeyDigest());
        assertEquals(2048, info.getPublicKeyLength());
        assertTrue(info.getPublish());

        String text = new String(pub.getRequestPrintout(1, serial, "text/plain", "1234"), StandardCharsets.UTF_8);
        assertTrue(text.contains("CN=www.example.org"), text);
        byte[] pdf = pub.getRequestPrintout(1, serial, "application/pdf", "1234");
        // A PDF printout is recognised by its first four bytes "%PDF".
        assertArrayEquals("%PDF".getBytes(StandardCharsets.US_ASCII), java.util.Arrays.copyOf(pdf, 4));
        // Before approval the certificate lookup gives an empty string, not a fault.
        assertEquals("", pub.getCertificateByRequestSerial(1, serial, "1234"));

        Exception wrongPin = assertThrows(Exception.class, () -> pub.getRequestInfo(1, serial, "9999"));
        assertTrue(wrongPin.getMessage().contains("Wrong PIN"), wrongPin.getMessage());
        // "Pilot" is not among the CA's roles, so the request fails with "Unknown role".
        Exception badRole = assertThrows(Exception.class, () -> pub.newRequest(1, pkcs10, new String[0],
            "Pilot", "1", null, null, null, false));
        assertTrue(badRole.getMessage().contains("Unknown role"), badRole.getMessage());
    }

    @Test
    void parsesRequestDatesOnSeveralThreadsAtOnce() throws Exception {
        // Each date string is paired by index with its expected epoch milliseconds.
        String[] dates = {"Mon Mar 3 14:05:09 2014 UTC", "Sat Dec 12 23:59:58 2026 UTC"};
        long[] expected = {1393855509000L, 1797119998000L};
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<?>> runs = new ArrayList<>();
        // Four threads take the two dates in turn, two threads per date, and each parses its date
        // 5000 times.
        for (int t = 0; t < 4; t++) {
            int which = t % 2;
            runs.add(pool.submit(() -> {
                for (int i = 0; i < 5000; i++) {
                    QUAVAROTypesRequestInfo info = new QUAVAROTypesRequestInfo();
                    info.setDateSubmitted(dates[which]);
                    assertEquals(expected[which], info.getDateDateSubmitted().getTime());
                }
            }));
        }
        for (Future<?> run : runs) {
            // get() rethrows an assertion failure from a pool thread wrapped in
            // ExecutionException, so a wrong parse fails the test here.
            run.get();
        }
        pool.shutdown();
    }

    @Test
    void refusesRevocationOfUnknownCertificate() throws Exception {
        Exception refused = assertThrows(Exception.class,
            () -> client.getPublic().newRevocationRequest(1, BigInteger.valueOf(999999), "key lost", "1234"));
        assertTrue(refused.getMessage().contains("No valid certificate"), refused.getMessage());
    }

    @Test
    void answersCAInfoAndValidDomains() throws Exception {
        QUAVAROTypesCAInfo info = client.getPublic().getCAInfo(1);
        // RA 1 sees two RA infos, and the first element of the CA chain is `ca.caCert`.
        assertEquals(2, info.getRAInfos().length);
        assertEquals(ca.caCert, Cryptography.getCertificateFromPEM(info.getCAChain()[0]));
        assertTrue(List.of(info.getRoles()).contains("Web Server"));
        QUAVAROTypesValidDomain[] domains = client.getPublic().getValidDomains(1, "server");
        assertEquals("example.org", domains[0].getName());
        // RA 2 has no valid server domains of its own.
        assertEquals(0, client.getPublic().getValidDomains(2, "server").length);
    }
}

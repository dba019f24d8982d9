/*
 * Copies the RA key and chain from the CA's PKCS#12 store onto a freshly initialised SoftHSM2
 * token. The tests then check that clients loading the RA from that card can log in, approve
 * requests and decrypt. makeToken writes the SOFTHSM2_CONF file, initialises a token labelled RA
 * and parses its slot, then opens the token through a SunPKCS11 provider it configures and
 * registers globally. The order annotation runs the login test first; the tests without an @Order
 * run after it, among them refusesWrongPin, which logs the provider out.
 */
package de.quavaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.quavaro.tools.Cryptography;
import de.quavaro.tools.DFNPKIClient;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The RA key on a SoftHSM2 token; the library's PKCS#11 provider is configured once per JVM, by its first call. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SmartCardTest extends StandInTestBase {
    /**
     * The PIN must match the --pin value given to softhsm2-util in makeToken.
     */
    static final String LIB = "/usr/lib/softhsm/libsofthsm2.so";
    static final char[] PIN = "1234".toCharArray();
    /**
     * The PKCS#11 provider configured in makeToken; loadRAFromProvider looks it up by name, and
     * refusesWrongPin logs it out.
     */
    static Provider own;
    static int slot;

    @BeforeAll
    static void makeToken() throws Exception {
        Path conf = Path.of(System.getenv("SOFTHSM2_CONF"));
        // The token directory lives beside the config file named by SOFTHSM2_CONF. If that
        // variable is unset, Path.of(null) throws before anything is created.
        Path dir = Files.createTempDirectory(Files.createDirectories(conf.getParent()), "tokens");
        Files.writeString(conf, "directories.tokendir = " + dir + "\nobjectstore.backend = file\nlog.level = ERROR\n");
        // --free picks a free slot, and the tool reports the slot it reassigned the token to; that
        // number is parsed below.
        Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "RA", "--pin", "1234",
            "--so-pin", "5678").redirectErrorStream(true).start();
        String out = new String(init.getInputStream().readAllBytes());
        assertEquals(0, init.waitFor(), out);
        // (?s) lets .* span line breaks, so the whole output reduces to the slot digits. For
        // example, output ending in "reassigned to slot 1234567" gives 1234567. Without that
        // phrase the text is kept whole and parseInt throws.
        slot = Integer.parseInt(out.replaceAll("(?s).*reassigned to slot (\\d+).*", "$1"));

        Path cfg = Files.writeString(dir.resolve("p11.cfg"), "name=Caller\nlibrary=" + LIB + "\n");
        // Configuring SunPKCS11 returns a new provider instance; registering it lets KeyStore and
        // the library find it by name.
        own = Security.getProvider("SunPKCS11").configure(cfg.toString());
        Security.addProvider(own);
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(new FileInputStream(ca.raStore), "secret".toCharArray());
        KeyStore card = KeyStore.getInstance("PKCS11", own);
        // Loading with the PIN logs in to the token, which setKeyEntry needs in order to store the
        // private key.
        card.load(null, PIN);
        card.setKeyEntry("ra", p12.getKey("ra", "secret".toCharArray()), null, p12.getCertificateChain("ra"));
    }

    /**
     * Loads the RA by alias ra without naming a slot.
     */
    static DFNPKIClient cardClient() throws Exception {
        DFNPKIClient pki = connect(new DFNPKIClient("TestCA"));
        pki.loadRAFromSmartCard(LIB, PIN, "ra");
        return pki;
    }

    @Test
    @Order(1)
    void logsInWithTheCardKey() throws Exception {
        DFNPKIClient pki = connect(new DFNPKIClient("TestCA"));
        pki.loadRAFromSmartCard(LIB, PIN, "ra", slot);
        assertEquals(1, pki.getRegistration().getCAInfo().getRALoginID());
        assertEquals(List.of("ra"), pki.listCertsWithKeyFromSmartCard(LIB, PIN));
        // With a null alias the test expects the key entry still to be found, since the token
        // holds only the ra entry.
        pki.loadRAFromSmartCard(LIB, PIN, null);
        assertEquals(1, pki.getRegistration().getCAInfo().getRALoginID());
        assertEquals(1, cardClient().getRegistration().getCAInfo().getRALoginID());
        // Loads through the already registered provider by its name, instead of through the
        // library path.
        pki.loadRAFromProvider("PKCS11", own.getName(), "ra", PIN);
        assertEquals(1, pki.getRegistration().getCAInfo().getRALoginID());
        assertEquals(ca.raCert, pki.getRACertificate());
    }

    @Test
    void refusesWrongPin() throws Exception {
        ((AuthProvider) own).logout(); // PKCS#11 login is per token and process: log out first
        Exception refused = assertThrows(Exception.class, () -> connect(new DFNPKIClient("TestCA"))
            .loadRAFromSmartCard(LIB, "0000".toCharArray(), "ra"));
        // The PKCS#11 return code sits in the innermost cause, so the chain is walked to its end.
        Throwable cause = refused;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        assertEquals("CKR_PIN_INCORRECT", cause.getMessage());
    }

    @Test
    void approvesRequestWithTheCardKey() throws Exception {
        DFNPKIClient pki = cardClient();
        int serial = submit("CN=card.example.org,O=Example,C=DE", "Web Server", "DNS:card.example.org");
        byte[] raw = pki.getRegistration().getRawRequest(serial);
        // The approval signature comes from the card key, exercising signing through PKCS#11.
        pki.getRegistration().approveRequest(serial, raw,
            Cryptography.createPKCS7Signed(raw, pki.getRAPrivateKey(), pki.getRACertificate()));
        assertFalse(pki.getRegistration().getCertificateByRequestSerial(serial).isEmpty());
    }

    @Test
    void decryptsWithTheCardKey() throws Exception {
        DFNPKIClient pki = cardClient();
        X509Certificate cert = pki.getRACertificate();
        // Encrypts to the RA certificate and decrypts with the card's private key, so decryption
        // runs on the token.
        String message = Cryptography.createPKCS7Encrypted("for the RA".getBytes(), new X509Certificate[]{cert});
        assertEquals("for the RA", new String(Cryptography.decryptPKCS7(message, cert, pki.getRAPrivateKey())));
    }
}

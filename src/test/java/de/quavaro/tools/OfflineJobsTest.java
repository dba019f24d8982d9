/*
 * Checks the offline helpers of Cryptography, DFNPKIUtils and SubjectAltName without any server.
 * setUp registers Bouncy Castle and builds a self-signed CA certificate and a leaf certificate it
 * signs. The tests run CSR creation, SHA-1 formatting, detached CMS signatures, CMS encryption,
 * PEM and PKCS#12 loading, chain building and alternative-name parsing against these shared keys.
 * Results are checked with Bouncy Castle parsers directly, not with the helpers under test.
 */
package de.quavaro.tools;

import static org.junit.jupiter.api.Assertions.*;

import de.quavaro.datatypes.SubjectAltName;
import de.quavaro.soap.QUAVAROTypesRequestParameters;
import java.io.*;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.*;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.*;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class OfflineJobsTest {
    /**
     * Created once in setUp and shared read-only by all tests, so RSA key generation runs only
     * twice.
     */
    static KeyPair caKp, leafKp;
    static X509Certificate ca, leaf;
    static final byte[] ABC = "abc".getBytes(StandardCharsets.US_ASCII);

    @BeforeAll
    static void setUp() throws Exception {
        // Registers the BC provider that the explicit "BC" overload of createPKCS10 names.
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        caKp = g.generateKeyPair();
        leafKp = g.generateKeyPair();
        // Subject equals issuer and the CA key signs, so the CA certificate is self-signed with
        // serial 1; the leaf (serial 2) is issued by it.
        ca = cert("O=Example,CN=Test CA", caKp.getPublic(), "O=Example,CN=Test CA", caKp.getPrivate(), 1);
        leaf = cert("O=Example,CN=Leaf", leafKp.getPublic(), "O=Example,CN=Test CA", caKp.getPrivate(), 2);
    }

    static X509Certificate cert(String subj, PublicKey pub, String iss, PrivateKey signer, long serial) throws Exception {
        // notBefore is set a minute in the past so each certificate is already valid when used,
        // and notAfter one day (86,400,000 ms) ahead.
        long now = System.currentTimeMillis();
        var b = new JcaX509v3CertificateBuilder(new X500Name(iss), BigInteger.valueOf(serial),
                new Date(now - 60000), new Date(now + 86400000L), new X500Name(subj), pub);
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    @Test
    void pkcs10WithEscapedSubject() throws Exception {
        // The comma inside Doe, John is escaped so it stays part of the CN value; null passes
        // through as null.
        String dn = DFNPKIUtils.escapeDN("CN=Doe, John,O=Example,C=DE");
        assertEquals("CN=Doe\\, John,O=Example,C=DE", dn);
        assertNull(DFNPKIUtils.escapeDN(null));
        PublicKey pub = leafKp.getPublic();
        PrivateKey priv = leafKp.getPrivate();
        // The default provider and the BC provider must both yield a valid CSR with the same
        // subject.
        for (String pem : new String[]{Cryptography.createPKCS10(dn, pub, priv),
                Cryptography.createPKCS10(dn, pub, priv, "BC")}) {
            var csr = (PKCS10CertificationRequest) new PEMParser(new StringReader(pem)).readObject();
            assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(pub)));
            var cn = csr.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue();
            // The decoded CN has the escape removed again.
            assertEquals("Doe, John", ((ASN1String) cn).getString());
            assertEquals(new X500Name(dn), csr.getSubject());
        }
    }

    @Test
    void sha1Formats() throws Exception {
        String plain = "a9993e364706816aba3e25717850c26c9cd0d89d";
        assertEquals(plain, Cryptography.sha1(ABC));
        // The same digest in uppercase pairs separated by colons; a null separator with false
        // gives the plain lowercase form.
        assertEquals("A9:99:3E:36:47:06:81:6A:BA:3E:25:71:78:50:C2:6C:9C:D0:D8:9D",
                Cryptography.sha1(ABC, ":", true));
        assertEquals(plain, Cryptography.sha1(ABC, null, false));
    }

    @Test
    void pkcs7SignedIsDetachedAndVerifies() throws Exception {
        // The signature is detached, so CMSSignedData below is given ABC separately; verification
        // would fail for other content.
        String pem = Cryptography.createPKCS7Signed(ABC, leafKp.getPrivate(), leaf);
        assertTrue(pem.startsWith("-----BEGIN PKCS7-----\n"));
        String body = pem.replace("-----BEGIN PKCS7-----", "").replace("-----END PKCS7-----", "");
        // The MIME decoder accepts the line breaks of the PEM body.
        byte[] der = Base64.getMimeDecoder().decode(body.trim());
        var sd = new CMSSignedData(new CMSProcessableByteArray(ABC), der);
        var signers = sd.getSignerInfos().getSigners();
        assertEquals(1, signers.size());
        assertTrue(signers.iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(leaf)));
    }

    @Test
    void pkcs7EncryptRoundTripAndWrongCertificate() throws Exception {
        String pem = Cryptography.createPKCS7Encrypted(ABC, new X509Certificate[]{leaf});
        assertArrayEquals(ABC, Cryptography.decryptPKCS7(pem, leaf, leafKp.getPrivate()));
        // Only the leaf was a recipient, so the CA's certificate and key find no matching
        // recipient and decryption fails.
        Exception e = assertThrows(Exception.class, () -> Cryptography.decryptPKCS7(pem, ca, caKp.getPrivate()));
        assertTrue(e.getMessage().startsWith("Key not found"), e.getMessage());
    }

    @Test
    void certificatePemRoundTrip() throws Exception {
        assertEquals(leaf, Cryptography.getCertificateFromPEM(Cryptography.getPEMFromCertificate(leaf)));
    }

    @Test
    void privateKeyFromPem() throws Exception {
        StringWriter sw = new StringWriter();
        // Closing the writer flushes the PEM into sw before it is read.
        try (JcaPEMWriter w = new JcaPEMWriter(sw)) {
            w.writeObject(leafKp.getPrivate());
        }
        // The returned pair includes a public key, which must equal the generated one.
        KeyPair kp = Cryptography.getPrivateKey(sw.toString().getBytes(StandardCharsets.US_ASCII));
        assertEquals(leafKp.getPublic(), kp.getPublic());
    }

    @Test
    void pkcs12FirstKeyEntry(@TempDir Path dir) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // A certificate-only entry sits beside the key entry, so the lookup must pick the entry
        // that has a key.
        ks.setCertificateEntry("trusted", ca);
        ks.setKeyEntry("key", leafKp.getPrivate(), "pw".toCharArray(), new X509Certificate[]{leaf, ca});
        String f = dir.resolve("t.p12").toString();
        try (OutputStream out = new FileOutputStream(f)) {
            ks.store(out, "pw".toCharArray());
        }
        assertEquals(leafKp.getPrivate(), Cryptography.getFirstKeyFormPKCS12(f, "pw"));
        assertEquals(leaf, Cryptography.getFirstCertificateWithKeyFormPKCS12(f, "pw"));
    }

    @Test
    void certificateChain() throws Exception {
        String[] cas = {Cryptography.getPEMFromCertificate(ca)};
        String leafPem = Cryptography.getPEMFromCertificate(leaf);
        // The chain is ordered leaf first, then the issuing CA found among cas.
        assertEquals(List.of(leaf, ca), DFNPKIUtils.getCertificateWithChain(cas, leafPem));
        String pem = DFNPKIUtils.getCertificateWithChainPEM(cas, leafPem);
        // Each certificate is printed as a subject= line, with RDNs in reverse order of the DN
        // string "O=Example,CN=Leaf".
        assertTrue(pem.startsWith("subject=/CN=Leaf/O=Example\n"), pem);
        // split with -1 keeps trailing empty parts, so parts minus one counts the subject= blocks:
        // leaf and CA.
        assertEquals(2, pem.split("subject=/", -1).length - 1);
        // With no CA certificates the issuer cannot be found, and the error says so.
        Exception e = assertThrows(Exception.class, () -> DFNPKIUtils.getCertificateWithChain(new String[0], leafPem));
        assertTrue(e.getMessage().contains("not found"), e.getMessage());
    }

    @Test
    void subjectAltNames() {
        assertEquals("DNS:www.example.org", SubjectAltName.getFromString("DNS:www.example.org").toString());
        // Alternative names need a type prefix before a colon; without one, both the parser and
        // the parameter setter throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> SubjectAltName.getFromString("nocolon"));
        assertThrows(IllegalArgumentException.class,
                () -> new QUAVAROTypesRequestParameters().setSubjectAltNames(new String[]{"nocolon"}));
    }
}

package de.quavaro.example;

import de.quavaro.soap.QUAVAROTypesCAInfo;
import de.quavaro.tools.Cryptography;
import de.quavaro.tools.DFNPKIClient;
import de.quavaro.tools.DFNPKIUtils;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

/**
 * The README's example: an RA submits a request for a web server, approves it, and prints the
 * certificate with its chain. Run it against the stand-in CA of stubs/ (no real CA).
 */
public class IssueCertificate {

    /**
     * @param args host:port, CA name, path of the RA's PKCS#12 file, its password
     */
    public static void main(String[] args) throws Exception {
        // The client is bound to the CA named by the second argument; the same host serves the
        // public and the RA services here.
        DFNPKIClient client = new DFNPKIClient(args[1]);
        client.setPublicHostname(args[0]);
        client.setRAHostname(args[0]);
        // RA key material must be loaded before any call to getRegistration(), since the RA
        // services need the client certificate.
        client.loadRAFromPKCS12(args[2], args[3].toCharArray());

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        String pkcs10 = Cryptography.createPKCS10("CN=www.example.org,O=Example,C=DE", keys.getPublic(),
            keys.getPrivate());

        QUAVAROTypesCAInfo info = client.getRegistration().getCAInfo();
        // Prefer "Web Server" but fall back to the first role the CA lists; an empty role list
        // throws here.
        String role = Arrays.asList(info.getRoles()).contains("Web Server") ? "Web Server" : info.getRoles()[0];
        int serial = client.getPublic().newRequest(1, pkcs10, new String[]{"DNS:www.example.org"}, role, "1234",
            "Jane Doe", "jane@example.org", "IT", false);

        // The signature covers the raw request bytes as the service returns them, and
        // approveRequest receives those same bytes.
        byte[] raw = client.getRegistration().getRawRequest(serial);
        String signature = Cryptography.createPKCS7Signed(raw, client.getRAPrivateKey(), client.getRACertificate());
        client.getRegistration().approveRequest(serial, raw, signature);

        String pem = client.getRegistration().getCertificateByRequestSerial(serial);
        System.out.println("Request " + serial + " approved; certificate and chain:");
        // The chain comes from the CA info fetched earlier, so only the certificate itself is
        // fetched here.
        System.out.print(DFNPKIUtils.getCertificateWithChainPEM(info.getCAChain(), pem));
    }
}

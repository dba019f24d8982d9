package de.quavaro.utils.crypto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Certificate helpers shared by the tools.
 */
public class CryptoUtils {

    /**
     * Holds only static helpers.
     */
    private CryptoUtils() {
    }

    /**
     * Reads an X.509 certificate from its PEM encoding.
     *
     * @param pem PEM-encoded certificate
     * @return the certificate instance
     * @throws CertificateException if the text holds no certificate
     * @throws IOException if the text can't be read
     */
    public static X509Certificate parseCertificate(String pem) throws CertificateException, IOException {
        // PEM text is pure ASCII.
        try (ByteArrayInputStream input = new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII))) {
            // generateCertificate reads only the first certificate in the text; any further ones
            // are ignored.
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(input);
        }
    }
}

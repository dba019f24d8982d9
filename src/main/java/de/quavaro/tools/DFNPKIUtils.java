package de.quavaro.tools;

import java.security.cert.X509Certificate;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class implements utility methods for the Java Client
 */
public class DFNPKIUtils {

    private DFNPKIUtils() {
    }

    /**
     * escape a given DN to be used in a certificate
     *
     * @param dn the DN
     * @return the escaped DN
     */
    public static String escapeDN(String dn) {
        // Null in, null out.
        if (dn == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(dn.length() * 2);
        StringTokenizer tokenizer = new StringTokenizer(dn, ",");
        boolean first = true;
        while (tokenizer.hasMoreElements()) {
            String next = tokenizer.nextToken();
            // Example: "CN=Doe, John,O=Org" becomes "CN=Doe\, John,O=Org". A piece without "=" is
            // joined back to the previous attribute. StringTokenizer skips empty pieces, so ",,"
            // collapses into one comma.
            if (!next.contains("=")) { //remaining of previous attribute
                result.append("\\,");
                result.append(next);
            } else { //start of new attribute
                if (!first) {
                    result.append(",");
                }
                result.append(next);
            }
            first = false;
        }
        return result.toString();
    }

    /**
     * return a PEM-encoded certificate chain containing a certificate and
     * subject-header parts
     *
     * @param cacerts array of PEM-encoded CA certificates
     * @param cert PEM-encoded certificate
     * @return a string containing the complete chain of certificates
     * @throws Exception
     */
    public static String getCertificateWithChainPEM(String[] cacerts, String cert) throws Exception {
        Vector<X509Certificate> complete = getCertificateWithChain(cacerts, cert);
        StringBuilder buffer = new StringBuilder();
        for (X509Certificate current : complete) {
            String dn = current.getSubjectX500Principal().toString();

            buffer.append("subject=/");
            // Every ", " becomes "/", giving lines such as "subject=/CN=x/O=y". This includes
            // commas inside values.
            buffer.append(dn.replaceAll(", ", "/"));
            buffer.append("\n");
            buffer.append(Cryptography.getPEMFromCertificate(current));
        }
        return buffer.toString();
    }

    /**
     * build the certificate chain of the given PEM-encoded certificate from
     * the supplied CA certificates
     *
     * @param cacerts array of PEM-encoded CA certificates
     * @param cert PEM-encoded certificate
     * @return a vector of certificate objects
     * @throws Exception
     */
    public static Vector<X509Certificate> getCertificateWithChain(String[] cacerts, String cert) throws Exception {
        Vector<X509Certificate> certs = new Vector<>();
        Vector<X509Certificate> result = new Vector<>();
        for (String current : cacerts) {
            certs.add(Cryptography.getCertificateFromPEM(current));
        }

        X509Certificate certObject = Cryptography.getCertificateFromPEM(cert);
        result.add(certObject);

        // Ends only at a self-signed certificate found in cacerts. The root is therefore included,
        // and a missing root throws.
        while (certObject != null) {
            boolean found = false;

            for (X509Certificate current : certs) {
                // Issuers are matched by DN equality alone, and the first matching CA certificate
                // wins.
                if (current.getSubjectDN().equals(certObject.getIssuerDN())) {
                    result.add(current);
                    certObject = current;
                    found = true;
                    break;
                }
            }

            if (!found) {
                throw new Exception("Issuer for " + certObject.getSubjectDN().toString() + " not found");
            } //stop at the self-signed root
            else if (certObject.getSubjectDN().equals(certObject.getIssuerDN())) {
                certObject = null;
            }

        }
        return result;
    }
}

package de.quavaro.soap;

import de.quavaro.datatypes.Role;
import de.quavaro.datatypes.SubjectAltName;
import de.quavaro.slight.SOAPClient;

import java.math.BigInteger;
import java.util.List;

/**
 * Client for the Public SOAP service, which is a different host from the Domains and Registration
 * services.
 */
public class QUAVAROPublic {

    private SOAPClient client;

    public QUAVAROPublic() throws Exception {
        // A fixed endpoint. The constructor throws if the SOAPClient cannot be built.
        client = new SOAPClient("https://pki.pca.dfn.de/QUAVARO/Public", "de.quavaro.soap");
    }

    /**
     * Returns the shared client, not a copy.
     */
    public SOAPClient getSOAPClient() {
        return client;
    }

    /**
     * Low-level newRequest. The alt names and the role are already strings in the form the service
     * expects.
     */
    public Integer newRequest(int RaID, String PKCS10, String[] AltNames, String Role,
        String Pin, String AddName, String AddEMail, String AddOrgUnit, boolean Publish)
        throws Exception {

        // Nine names, paired by index with the nine values below. Keep the two arrays in lockstep.
        String[] paramNames = { "RaID", "PKCS10", "AltNames", "Role", "Pin", "AddName", "AddEMail",
            "AddOrgUnit", "Publish" };
        Object[] paramValues = { RaID, PKCS10, AltNames, Role, Pin, AddName, AddEMail, AddOrgUnit,
            Publish };

        return (Integer) client.doRequest("newRequest", paramNames, paramValues);
    }

    /**
     * Convenience overload that converts typed alt names and role to strings and delegates. A null
     * altNames or role throws NullPointerException before any request is sent.
     */
    public Integer newRequest(int RaID, String PKCS10, List<SubjectAltName> altNames, Role role,
        String Pin, String AddName, String AddEMail, String AddOrgUnit, boolean Publish)
        throws Exception {

        // The array is sized exactly to the list. An empty list sends an empty array, not null.
        String[] stringAltNames = new String[altNames.size()];
        int i = 0;
        // Keeps list order. For example, three SANs become indices 0, 1 and 2, in the same order.
        for (SubjectAltName san : altNames) {
            stringAltNames[i] = san.toString();
            i++;
        }

        // Calls the String[] overload, so both paths send an identical request.
        return newRequest(RaID, PKCS10, stringAltNames, role.toString(), Pin, AddName, AddEMail,
            AddOrgUnit, Publish);
    }

    /**
     * Create a new certificate revocation request.
     *
     * @param RaID The RA-id of the certificate.
     * @param Serial The serial of the certificate to be revoked.
     * @param Reason The reason for the revocation.
     * @param Pin The pin of the revocation request.
     * @return Returns the serial of the revocation request.
     * @throws Exception Any encountered exception.
     */
    public Integer newRevocationRequest(int RaID, BigInteger Serial, String Reason, String Pin)
        throws Exception {

        // Serial is a BigInteger because certificate serials can exceed the range of int or long.
        String[] paramNames = { "RaID", "Serial", "Reason", "Pin" };
        Object[] paramValues = { RaID, Serial, Reason, Pin };

        return (Integer) client.doRequest("newRevocationRequest", paramNames, paramValues);
    }

    /**
     * Get the printout of a request.
     *
     * @param RaID The RA-id for which the request was made.
     * @param Serial The Request for which the printout shall be generated.
     * @param Format Either "application/pdf" or "text/plain".
     * @param Pin The pin of the request.
     * @return The Printout as byte array according to Format.
     * @throws Exception Any encountered exception.
     */
    public byte[] getRequestPrintout(int RaID, int Serial, String Format, String Pin)
        throws Exception {

        // Here Serial is a request serial (int), not a certificate serial.
        String[] paramNames = { "RaID", "Serial", "Format", "Pin" };
        Object[] paramValues = { RaID, Serial, Format, Pin };

        return (byte[]) client.doRequest("getRequestPrintout", paramNames, paramValues);
    }

    /**
     * Get the request information based on a request serial.
     *
     * @param RaID The RA-id for which the request was made.
     * @param Serial The Request for which the status should be returned.
     * @param Pin The pin of the request.
     * @return Returns a {@link QUAVAROTypesRequestInfo} object.
     * @throws Exception Any encountered exception.
     */
    public QUAVAROTypesRequestInfo getRequestInfo(int RaID, int Serial, String Pin)
        throws Exception {

        String[] paramNames = { "RaID", "Serial", "Pin" };
        Object[] paramValues = { RaID, Serial, Pin };

        return (QUAVAROTypesRequestInfo) client.doRequest("getRequestInfo", paramNames, paramValues);
    }

    /**
     * Get the certificate based on the request serial.
     *
     * @param RaID The RA-id for which the request was made.
     * @param Serial The Request for which the certificate should be returned.
     * @param Pin The pin of the request.
     * @return Returns the PEM encoded X.509 certificate as a string.
     * @throws Exception Any encountered exception.
     */
    public String getCertificateByRequestSerial(int RaID, int Serial, String Pin) throws Exception {

        String[] paramNames = { "RaID", "Serial", "Pin" };
        Object[] paramValues = { RaID, Serial, Pin };

        return (String) client.doRequest("getCertificateByRequestSerial", paramNames, paramValues);
    }

    /**
     * Get information about the CA of an RA.
     *
     * @param RaID The RA-id.
     * @return Returns a {@link QUAVAROTypesCAInfo} object.
     * @throws Exception Any encountered exception.
     */
    public QUAVAROTypesCAInfo getCAInfo(int RaID) throws Exception {
        String[] paramNames = { "RaID" };
        Object[] paramValues = { RaID };
        return (QUAVAROTypesCAInfo) client.doRequest("getCAInfo", paramNames, paramValues);
    }

    /**
     * Return the list of allowed domains for this RA.
     *
     * @param RaID The RA-id.
     * @param Type The domain type.
     * @return Returns the list of allowed domains for RA as an array of {@link QUAVAROTypesValidDomain} objects.
     * @throws Exception Any encountered exception.
     */
    public QUAVAROTypesValidDomain[] getValidDomains(int RaID, String Type) throws Exception {
        String[] paramNames = { "RaID", "Type" };
        Object[] paramValues = { RaID, Type };
        return (QUAVAROTypesValidDomain[]) client.doRequest("getValidDomains", paramNames, paramValues);
    }
}

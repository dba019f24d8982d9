package de.quavaro.soap;

import de.quavaro.slight.SOAPClient;
import de.quavaro.validators.Email;

import java.math.BigInteger;
import java.util.Collection;

/**
 * Client for the Registration SOAP service that RAs use to manage requests, revocations and
 * certificates.
 */
public class QUAVARORegistration {

    private SOAPClient client;

    /**
     * Create a new Registration client.
     *
     * @throws Exception Any encountered error.
     */
    public QUAVARORegistration() throws Exception {
        // Shares the host with the Domains service but uses a different path.
        client = new SOAPClient("https://ra.pca.dfn.de/QUAVARO/Registration", "de.quavaro.soap");
    }

    /**
     * Returns the shared client used for every call on this instance.
     */
    public SOAPClient getSOAPClient() {
        return client;
    }

    /**
     * Returns the number of new requests and new revocations of the CA.
     *
     * @return Returns a {@link QUAVAROTypesCAStatus} object.
     * @throws Exception Any encountered error.
     */
    public QUAVAROTypesCAStatus getCAStatus() throws Exception {

        // Zero-length arrays are used in place of the {} literals used elsewhere. The effect is
        // the same.
        String[] paramNames = new String[0];
        Object[] paramValues = new Object[0];

        return (QUAVAROTypesCAStatus) client.doRequest("getCAStatus", paramNames, paramValues);
    }

    /**
     * Return a tuple containing lists of all RAs and certificates in the PKI hierarchy.
     *
     * @return Returns a {@link QUAVAROTypesCAInfo} object.
     * @throws Exception Any encountered error.
     */
    public QUAVAROTypesCAInfo getCAInfo() throws Exception {

        // This getCAInfo takes no RA id, unlike the Public service version with the same name.
        String[] paramNames = new String[0];
        Object[] paramValues = new Object[0];

        return (QUAVAROTypesCAInfo) client.doRequest("getCAInfo", paramNames, paramValues);
    }

    /**
     * Return tuples containing Name, Role, Revoker (empty for certificates), Serial and Type for
     * each matching request.
     *
     * @param Type Any DFN-PKI type of the object to search for, e. g. EUGridPMA Personal or "*" for
     *        all types.
     * @param Status Any DFN-PKI status of the object to search for or "*" for all states.
     * @param Offset Offset (in number of objects) after which to return results.
     * @param Limit Maximum number of objects to return.
     * @return Returns an array of {@link QUAVAROTypesObjectInfo} objects.
     * @deprecated Use {@link #searchItems2(String, String, String, Integer, BigInteger, int)}
     * 			   with empty role and raid and the BigInteger representation of the offset as lastSerial instead.
     * @throws Exception Any encountered error.
     */
    @Deprecated
    public QUAVAROTypesObjectInfo[] searchItems(String Type, String Status, int Offset, int Limit)
        throws Exception {

        // The deprecated variant is offset-based. Offset and Limit are counts of objects.
        String[] paramNames = { "Type", "Status", "Offset", "Limit" };
        Object[] paramValues = { Type, Status, Offset, Limit };

        return (QUAVAROTypesObjectInfo[]) client.doRequest("searchItems", paramNames, paramValues);
    }

    /**
     * Return tuples containing Name, Role, Revoker (empty for certificates), Serial and Type for
     * each matching request.
     *
     * @param Type Any DFN-PKI type of the object to search for, e. g. EUGridPMA Personal or "*" for
     *        all types.
     * @param Status Any DFN-PKI status of the object to search for or "*" for all states.
     * @param Role Optional role to select.
     * @param RaID The RA where items should be searched for or {@code null} to search all
     *        RAs which are accessible to the administrator role.
     * @param LastSerial The lastSerial previously returned to start search after.
     * @param Limit Maximum number of objects to return.
     * @return Returns an array of {@link QUAVAROTypesExtendedObjectInfo} objects.
     * @throws Exception Any encountered error.
     */
    public QUAVAROTypesExtendedObjectInfo[] searchItems2(String Type, String Status, String Role,
        Integer RaID, BigInteger LastSerial, int Limit) throws Exception {

        // The Java parameter RaID is sent under the wire name "DesiredRaID". Renaming it here
        // would break the service call.
        String[] paramNames = { "Type", "Status", "Role", "DesiredRaID", "LastSerial", "Limit" };
        // RaID is an Integer, so null is passed through to mean all accessible RAs. LastSerial is
        // the cursor from the previous page.
        Object[] paramValues = { Type, Status, Role, RaID, LastSerial, Limit };

        return (QUAVAROTypesExtendedObjectInfo[]) client.doRequest("searchItems2", paramNames,
            paramValues);
    }

    /**
     * Return tuples containing Name, Role, Revoker (empty for certificates), and Serial for each
     * matching request.
     * <p>
     * <b>Important note:</b> This function is deprecated. Please use
     * {@link #searchItems2(String, String, String, Integer, BigInteger, int)} instead.
     * </p>
     *
     * @param Type Any DFN-PKI type of the object to search for, e. g. EUGridPMA Personal or "*" for
     *        all types.
     * @param Status Any DFN-PKI status of the object to search for or "*" for all states.
     * @param Offset Offset (in number of objects) after which to return results.
     * @param Limit Maximum number of objects to return.
     * @return Returns an array of {@link QUAVAROTypesExtendedObjectInfo} objects.
     * @throws Exception Any encountered error.
     */
    @Deprecated
    public QUAVAROTypesExtendedObjectInfo[] searchExtendedItems(String Type, String Status,
        int Offset, int Limit) throws Exception {

        // Same wire shape as searchItems, but it uses its own operation and returns extended
        // objects.
        String[] paramNames = { "Type", "Status", "Offset", "Limit" };
        Object[] paramValues = { Type, Status, Offset, Limit };

        return (QUAVAROTypesExtendedObjectInfo[]) client.doRequest("searchExtendedItems",
            paramNames, paramValues);
    }

    /**
     * Return tuples containing Name, Role, Revoker (empty for certificates), and Serial for each
     * matching request.
     * <p>
     * <b>Important note:</b> This function is deprecated. Please use
     * {@link #searchItems2(String, String, String, Integer, BigInteger, int)} instead.
     * </p>
     *
     * @param Type Any DFN-PKI type of the object to search for, e. g. EUGridPMA Personal or "*" for
     *        all types.
     * @param Status Any DFN-PKI status of the object to search for or "*" for all states.
     * @param Role DFN-PKI Role of requests to return.
     * @param Offset Offset (in number of objects) after which to return results.
     * @param Limit Maximum number of objects to return.
     * @return Returns an array of {@link QUAVAROTypesExtendedObjectInfo} objects.
     * @throws Exception Any encountered error.
     */
    @Deprecated
    public QUAVAROTypesExtendedObjectInfo[] searchItemsByRole(String Type, String Status,
        String Role, int Offset, int Limit) throws Exception {

        // Role is inserted between Status and Offset. The order must match the names above.
        String[] paramNames = { "Type", "Status", "Role", "Offset", "Limit" };
        Object[] paramValues = { Type, Status, Role, Offset, Limit };

        return (QUAVAROTypesExtendedObjectInfo[]) client.doRequest("searchItemsByRole", paramNames,
            paramValues);
    }

    /**
     * Return tuples containing Name, Role, Revoker (empty for certificates), and Serial for each
     * matching request.
     * <p>
     * <b>Important note:</b> This function is deprecated. Please use
     * {@link #searchItems2(String, String, String, Integer, BigInteger, int)} instead.
     * </p>
     *
     * @param Type Any DFN-PKI type of the object to search for, e. g. EUGridPMA Personal or "*" for
     *        all types.
     * @param Status Any DFN-PKI status of the object to search for or "*" for all states.
     * @param Offset Offset (in number of objects) after which to return results.
     * @param Limit Maximum number of objects to return.
     * @param DesiredRaID The RA where items should be searched for.
     * @return Returns an array of {@link QUAVAROTypesExtendedObjectInfo} objects.
     * @throws Exception Any encountered error.
     */
    @Deprecated
    public QUAVAROTypesExtendedObjectInfo[] searchItemsForRaID(String Type, String Status,
        int Offset, int Limit, int DesiredRaID) throws Exception {

        // DesiredRaID comes last here, after Limit, unlike its position in searchItems2.
        String[] paramNames = { "Type", "Status", "Offset", "Limit", "DesiredRaID" };
        Object[] paramValues = { Type, Status, Offset, Limit, DesiredRaID };

        return (QUAVAROTypesExtendedObjectInfo[]) client.doRequest("searchItemsForRaID",
            paramNames, paramValues);
    }

    /**
     * Return information about a request.
     *
     * @param Serial A request serial.
     * @return Returns a {@link QUAVAROTypesRequestInfo} object.
     * @throws Exception Any encountered error.
     */
    public QUAVAROTypesRequestInfo getRequestInfo(int Serial) throws Exception {

        // A request serial (int). Certificate lookups use BigInteger instead.
        String[] paramNames = { "Serial" };
        Object[] paramValues = { Serial };

        return (QUAVAROTypesRequestInfo) client.doRequest("getRequestInfo", paramNames, paramValues);
    }

    /**
     * The same function as getRequestInfo but with some more information.
     *
     * @param Serial A request serial.
     * @return Returns a {@link QUAVAROTypesExtendedRequestInfo} object.
     * @throws Exception Any encountered error.
     */
    public QUAVAROTypesExtendedRequestInfo getExtendedRequestInfo(int Serial) throws Exception {

        String[] paramNames = { "Serial" };
        Object[] paramValues = { Serial };

        return (QUAVAROTypesExtendedRequestInfo) client.doRequest("getExtendedRequestInfo",
            paramNames, paramValues);
    }

    /**
     * Retrieve the information stored in a request.
     *
     * @param Serial A request serial.
     * @return Returns a {@link QUAVAROTypesRequestData} object.
     * @throws Exception Any encountered error.
     */
    public QUAVAROTypesRequestData getRequestData(int Serial) throws Exception {

        String[] paramNames = { "Serial" };
        Object[] paramValues = { Serial };

        return (QUAVAROTypesRequestData) client.doRequest("getRequestData", paramNames, paramValues);
    }

    /**
     * Get the printout of a request.
     *
     * @param Serial The Request for which the printout shall be generated.
     * @param Format Either "application/pdf" or "text/plain".
     * @return The Printout as byte array according to Format.
     * @throws Exception Any encountered error.
     */
    public byte[] getRequestPrintout(int Serial, String Format) throws Exception {

        String[] paramNames = { "Serial", "Format" };
        Object[] paramValues = { Serial, Format };

        return (byte[]) client.doRequest("getRequestPrintout", paramNames, paramValues);
    }

    /**
     * Set the request parameters.
     *
     * @param Serial A request serial.
     * @param RequestParameters A {@link QUAVAROTypesRequestParameters} instance.
     * @return Returns TRUE if no errors occurred.
     * @throws Exception Any encountered error.
     */
    public Boolean setRequestParameters(int Serial,
        QUAVAROTypesRequestParameters RequestParameters) throws Exception {

        // The name "RequestParameters" is also used by setExtendedRequestParameters. Only the
        // operation name differs.
        String[] paramNames = { "Serial", "RequestParameters" };
        Object[] paramValues = { Serial, RequestParameters };

        return (Boolean) client.doRequest("setRequestParameters", paramNames, paramValues);
    }

    /**
     * Set the extended request parameters.
     *
     * @param Serial A request serial.
     * @param RequestParameters A
     *        {@link QUAVAROTypesExtendedRequestParameters} Instance.
     * @return Returns TRUE if no errors occurred.
     * @throws Exception Any encountered error.
     */
    public Boolean setExtendedRequestParameters(int Serial,
        QUAVAROTypesExtendedRequestParameters RequestParameters) throws Exception {

        String[] paramNames = { "Serial", "RequestParameters" };
        Object[] paramValues = { Serial, RequestParameters };

        return (Boolean) client.doRequest("setExtendedRequestParameters", paramNames, paramValues);
    }

    /**
     * Returning a PKCS#10 request to a RA for approval.
     *
     * @param Serial A request serial.
     * @return Returns the raw request data.
     * @throws Exception Any encountered error.
     */
    public byte[] getRawRequest(int Serial) throws Exception {

        String[] paramNames = { "Serial" };
        Object[] paramValues = { Serial };

        return (byte[]) client.doRequest("getRawRequest", paramNames, paramValues);
    }

    /**
     * This function approves a request.
     *
     * @param Serial A request serial.
     * @param Content The request content to approve.
     * @param Signature The signature of Content with the keys of the Registration Authority.
     * @return Returns true on success.
     * @throws Exception Any encountered error.
     */
    public Boolean approveRequest(int Serial, byte[] Content, String Signature) throws Exception {

        // Content should be what getRawRequest returned. Signature is the RA's signature over it.
        String[] paramNames = { "Serial", "Content", "Signature" };
        Object[] paramValues = { Serial, Content, Signature };

        return (Boolean) client.doRequest("approveRequest", paramNames, paramValues);
    }

    /**
     * Delete a request.
     *
     * @param Serial A request serial.
     * @return Returns true on success.
     * @throws Exception Any encountered error.
     */
    public Boolean deleteRequest(int Serial) throws Exception {

        String[] paramNames = { "Serial" };
        Object[] paramValues = { Serial };

        return (Boolean) client.doRequest("deleteRequest", paramNames, paramValues);
    }

    /**
     * Renew a request.
     *
     * @param Serial A request serial.
     * @return The serial if renewal request was successful.
     * @throws Exception Any encountered error.
     */
    public Integer renewRequest(int Serial) throws Exception {

        String[] paramNames = { "Serial" };
        Object[] paramValues = { Serial };

        return (Integer) client.doRequest("renewRequest", paramNames, paramValues);
    }

    /**
     * Renew a request, setting the publish flag if needed.
     *
     * @param Serial A request serial.
     * @return Returns a {@link QUAVAROTypesRenewRequestResult} object.
     * @throws Exception Any encountered error.
     */
    public QUAVAROTypesRenewRequestResult renewRequestSetPublishIfNeeded(int Serial)
        throws Exception {

        String[] paramNames = { "Serial" };
        Object[] paramValues = { Serial };

        return (QUAVAROTypesRenewRequestResult) client.doRequest("renewRequestSetPublishIfNeeded",
            paramNames, paramValues);
    }

    /**
     * Create a new certificate revocation request.
     *
     * @param Serial A serial identifying the certificate to be revoked.
     * @param Reason An optional reason for the revocation.
     * @return Returns the serial of the revocation request.
     * @throws Exception Any encountered error.
     */
    public Integer newRevocationRequest(BigInteger Serial, String Reason) throws Exception {

        // Unlike the Public version, no RaID or Pin is sent. Reason may be null according to the
        // Javadoc.
        String[] paramNames = { "Serial", "Reason" };
        Object[] paramValues = { Serial, Reason };

        return (Integer) client.doRequest("newRevocationRequest", paramNames, paramValues);
    }

    /**
     * Retrieve a revocation request.
     *
     * @param Serial The serial of a revocation request.
     * @return Returns the raw revocation request data.
     * @throws Exception Any encountered error.
     */
    public byte[] getRawRevocationRequest(int Serial) throws Exception {

        String[] paramNames = { "Serial" };
        Object[] paramValues = { Serial };

        return (byte[]) client.doRequest("getRawRevocationRequest", paramNames, paramValues);
    }

    /**
     * Approve a certificate revocation.
     *
     * @param Serial The serial of a revocation request.
     * @param Content The content according to the return value of getRawRevocationRequest.
     * @param Signature A signature of the content.
     * @return Returns TRUE on success.
     * @throws Exception Any encountered error.
     */
    public Boolean approveRevocationRequest(int Serial, byte[] Content, String Signature)
        throws Exception {

        // Content should be the data from getRawRevocationRequest, signed into Signature.
        String[] paramNames = { "Serial", "Content", "Signature" };
        Object[] paramValues = { Serial, Content, Signature };

        return (Boolean) client.doRequest("approveRevocationRequest", paramNames, paramValues);
    }

    /**
     * Delete a revocation request.
     *
     * @param Serial The serial of a revocation request.
     * @return Returns TRUE on success.
     * @throws Exception Any encountered error.
     */
    public Boolean deleteRevocationRequest(int Serial) throws Exception {

        String[] paramNames = { "Serial" };
        Object[] paramValues = { Serial };

        return (Boolean) client.doRequest("deleteRevocationRequest", paramNames, paramValues);
    }

    /**
     * Return the PEM-encoded X.509 certificate associated with a certificate serial.
     *
     * @param Serial The serial of a certificate, not a request.
     * @return The PEM encoded X.509 certificate as a string.
     * @throws Exception Any encountered error.
     */
    public String getCertificate(BigInteger Serial) throws Exception {

        // The serial of the certificate, not of the request. It is a BigInteger for the same range
        // reason.
        String[] paramNames = { "Serial" };
        Object[] paramValues = { Serial };

        return (String) client.doRequest("getCertificate", paramNames, paramValues);
    }

    /**
     * Return the PEM-encoded X.509 certificate associated with a request serial.
     *
     * @param Serial The request serial of an approved certificate request.
     * @return The PEM encoded X.509 certificate as a string.
     * @throws Exception Any encountered error.
     */
    public String getCertificateByRequestSerial(int Serial) throws Exception {

        // An int request serial resolves to the certificate issued for that request.
        String[] paramNames = { "Serial" };
        Object[] paramValues = { Serial };

        return (String) client.doRequest("getCertificateByRequestSerial", paramNames, paramValues);
    }

    /**
     * Return information about a certificate.
     *
     * @param Serial The certificate serial.
     * @return Returns a {@link QUAVAROTypesCertificateInfo} object.
     * @throws Exception Any encountered error.
     */
    public QUAVAROTypesCertificateInfo getCertificateInfo(BigInteger Serial) throws Exception {

        String[] paramNames = { "Serial" };
        Object[] paramValues = { Serial };

        return (QUAVAROTypesCertificateInfo) client.doRequest("getCertificateInfo", paramNames,
            paramValues);
    }

    /**
     * Return information about a revocation.
     *
     * @param Serial The revocation serial.
     * @return Returns a {@link QUAVAROTypesRevocationInfo} object.
     * @throws Exception Any encountered error.
     */
    public QUAVAROTypesRevocationInfo getRevocationInfo(int Serial) throws Exception {

        String[] paramNames = { "Serial" };
        Object[] paramValues = { Serial };

        return (QUAVAROTypesRevocationInfo) client.doRequest("getRevocationInfo", paramNames,
            paramValues);
    }

    /**
     * Set the revocation parameters.
     *
     * @param Serial The revocation serial.
     * @param Parameters A {@link QUAVAROTypesRevocationParameters} instance.
     * @return Returns TRUE if no errors occurred.
     * @throws Exception Any encountered error.
     */
    public Boolean setRevocationParameters(int Serial,
        QUAVAROTypesRevocationParameters Parameters) throws Exception {

        String[] paramNames = { "Serial", "Parameters" };
        Object[] paramValues = { Serial, Parameters };

        return (Boolean) client.doRequest("setRevocationParameters", paramNames, paramValues);
    }

    /**
     * Retrieve localized versions of several resources.
     *
     * @param Names An array of resource names, each followed by a dash and a language identifier,
     *        e.g. MailConfirmSSL.yaml-de or DisplayCertDisplay.yaml-en.
     * @return An array of byte[] corresponding in order to the names in Names.
     * @throws Exception Any encountered error.
     */
    public byte[][] getResources(String[] Names) throws Exception {

        // The whole array is sent as one value. The result arrays correspond by index to Names.
        String[] paramNames = { "Names" };
        Object[] paramValues = { Names };

        return (byte[][]) client.doRequest("getResources", paramNames, paramValues);
    }

    /**
     * Send a copy of the public information about a request to the given addresses to allow the
     * recipients to check the submitted data. All emails have to belong to the same request.
     *
     * @param emails A list of email addresses with personalization.
     * @return Returns TRUE on success, false if emails is empty.
     * @throws Exception Any encountered exception.
     */
    public Boolean sendConfirmationEmail(Collection<Email> emails) throws Exception {
        // An empty collection returns false without contacting the service. A null collection
        // throws NullPointerException.
        if (emails.isEmpty()) {
            return false;
        }
        String[] EMails = new String[emails.size()];
        int i = 0;

        // The serial of the first email is used for the whole call. Every email must share it.
        Long Serial = emails.iterator().next().getRequestSerial();

        for (Email email : emails) {
            // This check runs only when assertions are enabled. Otherwise, mixed serials are sent
            // under the first email's serial without any error.
            assert email.getRequestSerial().equals(Serial);
            // Each email is sent in its toString form, in iteration order.
            EMails[i] = email.toString();
            i++;
        }

        // The Java method name is sendConfirmationEmail, but the wire operation below is
        // "sendConfirmationEMail", with a capital M. Keep that exact spelling.
        String[] paramNames = { "Serial", "EMails" };
        Object[] paramValues = { Serial, EMails };

        return (Boolean) client.doRequest("sendConfirmationEMail", paramNames, paramValues);
    }

    /**
     * Returns TRUE if the RA needs to be shown a warning that the request is for a local domain.
     *
     * @param Serial A request serial.
     * @return Returns TRUE if the local domain warning should be shown.
     * @throws Exception Any encountered error.
     */
    public Boolean showLocalDomainWarning(int Serial) throws Exception {

        String[] paramNames = { "Serial" };
        Object[] paramValues = { Serial };

        return (Boolean) client.doRequest("showLocalDomainWarning", paramNames, paramValues);
    }
}

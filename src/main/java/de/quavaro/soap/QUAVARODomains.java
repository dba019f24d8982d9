package de.quavaro.soap;

import de.quavaro.slight.SOAPClient;

/**
 * Client for the Domains SOAP service. Each method builds a list of parameter names and a list of
 * values in matching order and passes them, with the operation name, to a single SOAPClient.
 */
public class QUAVARODomains {

    private SOAPClient client;

    public QUAVARODomains() throws Exception {
        // The endpoint and the package name are fixed here. Every instance opens its own client to
        // this service, and the constructor fails if the SOAPClient cannot be created.
        client = new SOAPClient("https://ra.pca.dfn.de/QUAVARO/Domains", "de.quavaro.soap");
    }

    /**
     * Exposes the underlying client so callers can configure it before or between requests. The
     * instance is shared with this wrapper, not a copy.
     */
    public SOAPClient getSOAPClient() {
        return client;
    }

    /**
     * Return domain entries for which the currently logged in RA is responsible defined by RaID.
     *
     * @param RaID The RA id of the RAs whose domains should be retrieved.
     * @return Returns a {@link QUAVAROTypesDomainListResult} object.
     * @throws Exception Any encountered error.
     */
    public QUAVAROTypesDomainListResult listDomains(int RaID) throws Exception {

        // The names must match the service's parameter names exactly and must stay in the same
        // order as paramValues, because the two arrays are paired by index.
        String[] paramNames = { "RaID" };
        // The int is autoboxed to Integer, because doRequest takes Object values.
        Object[] paramValues = { RaID };

        // The result is cast to the expected type. If the service returns another type, this
        // throws ClassCastException, not a service error.
        return (QUAVAROTypesDomainListResult) client.doRequest("listDomains", paramNames,
            paramValues);
    }

    /**
     * Return extended domain entries for which the currently logged in RA is responsible defined
     * by RaID.
     *
     * @param RaID The RA id of the RA whose domains should be retrieved.
     * @return Returns a {@link QUAVAROTypesExtendedDomainListResult} object.
     * @throws Exception Any encountered error.
     */
    public QUAVAROTypesExtendedDomainListResult listExtendedDomains(int RaID) throws Exception {

        // Same pairing rule as listDomains. Only the operation name and the result type differ.
        String[] paramNames = { "RaID" };
        Object[] paramValues = { RaID };

        return (QUAVAROTypesExtendedDomainListResult) client.doRequest("listExtendedDomains",
            paramNames, paramValues);
    }

    /**
     * Sends a new domain request for the logged in RA.
     *
     * @param RaID The RA for which the request should be added.
     * @param Name The domain name.
     * @param Type The domain type.
     * @param Public TRUE = request the domain to be publicly allowed.
     * @param Change Non Null or Not Empty string.
     * @return Returns the actual change.
     * @throws Exception Any encountered error.
     */
    public String requestDomain(int RaID, String Name, String Type, boolean Public, String Change)
        throws Exception {

        // The five names pair with the five values below by position. Adding or reordering a
        // parameter means changing both arrays together.
        String[] paramNames = { "RaID", "Name", "Type", "Public", "Change" };
        // Public is autoboxed to Boolean. Change is passed through unchecked, so an empty or null
        // value is left for the service to reject.
        Object[] paramValues = { RaID, Name, Type, Public, Change };

        return (String) client.doRequest("requestDomain", paramNames, paramValues);
    }

    /**
     * Deletes a domain for the logged in RA.
     *
     * @param RaID The RA for which the domain should be deleted.
     * @param Name The domain name.
     * @param Type The domain type.
     * @param Change Non Null or Not Empty string.
     * @return Returns the actual change.
     * @throws Exception Any encountered error.
     */
    public String deleteDomain(int RaID, String Name, String Type, String Change) throws Exception {

        // Same parameters as deleteDomain2. The two methods differ only in operation name and
        // result type.
        String[] paramNames = { "RaID", "Name", "Type", "Change" };
        Object[] paramValues = { RaID, Name, Type, Change };

        return (String) client.doRequest("deleteDomain", paramNames, paramValues);
    }

    /**
     * Deletes a domain for the logged in RA.
     *
     * @param RaID The RA for which the domain should be deleted.
     * @param Name The domain name.
     * @param Type The domain type.
     * @param Change Non Null or Not Empty string.
     * @return The actual change and an array of {@link QUAVAROTypesShortCertInfo} objects which
     *         reference affected certificates.
     * @throws Exception Any encountered error.
     */
    public QUAVAROTypesDeleteDomain2Result deleteDomain2(int RaID, String Name, String Type,
        String Change) throws Exception {

        // Identical parameter set to deleteDomain. The richer result also lists the affected
        // certificates.
        String[] paramNames = { "RaID", "Name", "Type", "Change" };
        Object[] paramValues = { RaID, Name, Type, Change };

        return (QUAVAROTypesDeleteDomain2Result) client.doRequest("deleteDomain2", paramNames,
            paramValues);
    }

    /**
     * Gets the TLDs.
     *
     * @return Returns the TLDs as a {@link QUAVAROTypesTLDs} object.
     * @throws Exception Any encountered error.
     */
    public QUAVAROTypesTLDs getTLDs() throws Exception {

        // An operation without parameters still passes two empty arrays, not null.
        String[] paramNames = {};
        Object[] paramValues = {};

        return (QUAVAROTypesTLDs) client.doRequest("getTLDs", paramNames, paramValues);
    }

    /**
     * Gets the validation parameters for the Common Name.
     *
     * @param Name The Common Name.
     * @return Returns an array of {@link QUAVAROTypesValidationParameter} objects. The result can be
     *         empty.
     * @throws Exception Any encountered error.
     */
    public QUAVAROTypesValidationParameter[] getValidationParameter(String Name) throws Exception {

        // Name is the only parameter and needs no RA id. This is the only lookup here keyed by
        // name alone.
        String[] paramNames = { "Name" };
        Object[] paramValues = { Name };

        return (QUAVAROTypesValidationParameter[]) client.doRequest("getValidationParameter",
            paramNames, paramValues);
    }

    /**
     * Sets the validation parameters for a domain request of the logged in RA.
     *
     * @param RaID The RA for which the request is done.
     * @param Name The Common Name.
     * @param Type The request type.
     * @param Method The way how the validation should be performed.
     * @param EmailLocal The part of the Mail address in front of the @ sign.
     * @param EmailDomain The domain part of the Mail address.
     * @param Change Non Null or Not Empty string.
     * @return Returns the actual change.
     * @throws Exception Any encountered error.
     */
    public String setValidationParameter(int RaID, String Name, String Type, String Method,
        String EmailLocal, String EmailDomain, String Change) throws Exception {

        // Seven names. Their order must match the seven values on the next statement exactly.
        String[] paramNames = { "RaID", "Name", "Type", "Method", "EmailLocal", "EmailDomain",
            "Change" };
        Object[] paramValues = { RaID, Name, Type, Method, EmailLocal, EmailDomain, Change };

        return (String) client.doRequest("setValidationParameter", paramNames, paramValues);
    }

    /**
     * Initiates the validation of a domain according to the previously chosen way of validation.
     * This function should be called after
     * {@link #setValidationParameter(int, String, String, String, String, String, String)}.
     *
     * @param RaID The RA for which the request is done.
     * @param Name The Common Name.
     * @param Type The request type.
     * @param Change Non Null or Not Empty string.
     * @return Return a {@link QUAVAROTypesSendChallengeEMailResult} object.
     * @throws Exception Any encountered error.
     */
    public QUAVAROTypesSendChallengeEMailResult sendChallengeEMail(int RaID, String Name,
        String Type, String Change) throws Exception {

        // Takes the same parameters as deleteDomain. It is meant to run after
        // setValidationParameter has chosen the method.
        String[] paramNames = { "RaID", "Name", "Type", "Change" };
        Object[] paramValues = { RaID, Name, Type, Change };

        return (QUAVAROTypesSendChallengeEMailResult) client.doRequest("sendChallengeEMail",
            paramNames, paramValues);
    }

    /**
     * Returns an array of {@link QUAVAROTypesShortCertInfo} objects which represent certificates and
     * their current status that were issued for the specified Common Name and Type and are in the
     * specified Status.
     *
     * @param RaID The RA for which the request is done.
     * @param Name The Common Name.
     * @param Type The request type.
     * @param Status Any DFN-PKI certificate status or "*" for all statuses.
     * @return Returns an array of {@link QUAVAROTypesShortCertInfo} objects matching Name, Type and
     *         Status.
     * @throws Exception Any encountered error.
     */
    public QUAVAROTypesShortCertInfo[] getCertificatesForDomain(int RaID, String Name, String Type,
        String Status) throws Exception {

        // Status may be "*" to match every status, as the Javadoc says. The value is forwarded
        // unchanged.
        String[] paramNames = { "RaID", "Name", "Type", "Status" };
        Object[] paramValues = { RaID, Name, Type, Status };

        return (QUAVAROTypesShortCertInfo[]) client.doRequest("getCertificatesForDomain",
            paramNames, paramValues);
    }

    /**
     * Returns ACLs for which the currently logged in RA has write privilege.
     *
     * @return Return an Array of {@link QUAVAROTypesDomainACL} objects.
     * @throws Exception Any encountered error.
     */
    public QUAVAROTypesDomainACL[] getACLs() throws Exception {

        // No parameters, so the result depends only on the logged-in RA.
        String[] paramNames = {};
        Object[] paramValues = {};

        return (QUAVAROTypesDomainACL[]) client.doRequest("getACLs", paramNames, paramValues);
    }

    /**
     * Sets or removes access rights for other RAs on the own domains.
     *
     * @param ACL A {@link QUAVAROTypesDomainACL} object.
     * @return The result is TRUE if the ACL has been successfully set.
     * @throws Exception Any encountered error.
     */
    public Boolean setACL(QUAVAROTypesDomainACL ACL) throws Exception {

        // The whole ACL object is passed as one value, and its serialization is left to
        // SOAPClient.
        String[] paramNames = { "ACL" };
        Object[] paramValues = { ACL };

        return (Boolean) client.doRequest("setACL", paramNames, paramValues);
    }
}

package de.quavaro.standin;

import de.quavaro.soap.QUAVAROTypesDeleteDomain2Result;
import de.quavaro.soap.QUAVAROTypesDomain;
import de.quavaro.soap.QUAVAROTypesDomainACL;
import de.quavaro.soap.QUAVAROTypesDomainListResult;
import de.quavaro.soap.QUAVAROTypesExtendedDomain;
import de.quavaro.soap.QUAVAROTypesExtendedDomainListResult;
import de.quavaro.soap.QUAVAROTypesSendChallengeEMailResult;
import de.quavaro.soap.QUAVAROTypesShortCertInfo;
import de.quavaro.soap.QUAVAROTypesTLDs;
import de.quavaro.soap.QUAVAROTypesValidationParameter;
import de.quavaro.tools.Cryptography;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * Stand-in for the CA server's Domains service: it is no real CA. Each method answers the
 * operation of its name for the logged-in RA; a refusal is thrown and becomes a SOAP Fault.
 * What changes the RA's domain list must be sent its current Change and answers the new one.
 */
public class DomainsService {

    /**
     * The local parts of the constructed addresses getValidationParameter offers.
     */
    public static final String[] MAIL_LOCALS = {"admin", "administrator", "webmaster", "hostmaster", "postmaster"};
    public static final String MAIL_METHOD = "4-Constructed-Mail";

    private final StandInCA ca;
    /**
     * The ACLs each RA has set on its domains: by setting RA, then by the RA they allow.
     */
    private final Map<Integer, Map<Integer, QUAVAROTypesDomainACL>> acls = new HashMap<>();

    public DomainsService(StandInCA ca) {
        this.ca = ca;
    }

    /**
     * @return the Change, the logged-in RA's domains and the ACL it set for RaID
     */
    public QUAVAROTypesDomainListResult listDomains(StandInCA.Call call) throws Exception {
        return list(call, new QUAVAROTypesDomainListResult());
    }

    /**
     * @return as listDomains, with the domains' validation data
     */
    public QUAVAROTypesExtendedDomainListResult listExtendedDomains(StandInCA.Call call) throws Exception {
        return list(call, new QUAVAROTypesExtendedDomainListResult());
    }

    /**
     * Adds a domain, not approved, secret unless Public.
     *
     * @return the new Change
     */
    public String requestDomain(StandInCA.Call call) throws Exception {
        checkChange(call);
        String name = call.string("Name");
        if (name == null || !name.matches("(?i)[a-z0-9-]+(\\.[a-z0-9-]+)+") || call.string("Type") == null) {
            throw new IllegalArgumentException("Bad domain name or type: " + name);
        }
        if (domain(call, false) != null) {
            throw new IllegalArgumentException("Domain " + name + " is already there");
        }
        StandInCA.Domain domain = new StandInCA.Domain();
        domain.raId = call.ra;
        domain.name = name.toLowerCase(Locale.ROOT);
        domain.type = call.string("Type");
        domain.secret = !(Boolean) call.get("Public");
        ca.domains.add(domain);
        return change(call.ra);
    }

    /**
     * Removes a domain of the RA.
     *
     * @return the new Change
     */
    public String deleteDomain(StandInCA.Call call) throws Exception {
        checkChange(call);
        ca.domains.remove(domain(call, true));
        return change(call.ra);
    }

    /**
     * Removes a domain of the RA.
     *
     * @return the new Change and the RA's VALID certificates with a name under the domain
     */
    public QUAVAROTypesDeleteDomain2Result deleteDomain2(StandInCA.Call call) throws Exception {
        String name = domain(call, true).name;
        QUAVAROTypesDeleteDomain2Result result = new QUAVAROTypesDeleteDomain2Result();
        result.setChange(deleteDomain(call));
        result.setCertInfos(certificates(call.ra, name, "VALID"));
        return result;
    }

    /**
     * @return the TLDs the CA knows
     */
    public QUAVAROTypesTLDs getTLDs(StandInCA.Call call) {
        QUAVAROTypesTLDs tlds = new QUAVAROTypesTLDs();
        tlds.setTLDs(StandInCA.TLDS.clone());
        return tlds;
    }

    /**
     * @return the RA's certificates with a name at or under Name, with that Status or any for "*"
     */
    public QUAVAROTypesShortCertInfo[] getCertificatesForDomain(StandInCA.Call call) throws Exception {
        return certificates(call.ra, call.string("Name"), call.string("Status"));
    }

    /**
     * @return for the name and each parent domain of two labels or more, the constructed
     *     addresses at that domain
     */
    public QUAVAROTypesValidationParameter[] getValidationParameter(StandInCA.Call call) {
        return validationParameters(call.string("Name")).toArray(new QUAVAROTypesValidationParameter[0]);
    }

    /**
     * Chooses how a domain of the RA is validated: a method and address getValidationParameter
     * offers for it.
     *
     * @return the new Change
     */
    public String setValidationParameter(StandInCA.Call call) throws Exception {
        checkChange(call);
        StandInCA.Domain domain = domain(call, true);
        String method = call.string("Method");
        String address = call.string("EmailLocal") + "@" + call.string("EmailDomain");
        boolean offered = false;
        for (QUAVAROTypesValidationParameter parameter : validationParameters(domain.name)) {
            offered |= parameter.getMethod().equals(method) && parameter.getEMail().equalsIgnoreCase(address);
        }
        if (!offered) {
            throw new IllegalArgumentException("Method " + method + " with " + address + " is not offered for " + domain.name);
        }
        domain.method = method;
        domain.challengeMailAddress = address.toLowerCase(Locale.ROOT);
        return change(call.ra);
    }

    /**
     * Writes a challenge mail to the address chosen for the domain into the outbox.
     *
     * @return the new Change and the time the mail was sent
     */
    public QUAVAROTypesSendChallengeEMailResult sendChallengeEMail(StandInCA.Call call) throws Exception {
        checkChange(call);
        StandInCA.Domain domain = domain(call, true);
        if (domain.challengeMailAddress == null) {
            throw new IllegalArgumentException("No validation parameter set for " + domain.name);
        }
        byte[] token = new byte[16];
        new SecureRandom().nextBytes(token);
        ca.mail(domain.challengeMailAddress, "Validation of the domain " + domain.name, "RA " + call.ra + " of "
            + ca.caName + " asks to validate " + domain.name + ".\nChallenge: " + Cryptography.sha1(token));
        domain.lastChallengeMailSent = new Date();
        QUAVAROTypesSendChallengeEMailResult result = new QUAVAROTypesSendChallengeEMailResult();
        result.setChange(change(call.ra));
        result.setLastChallengeEMailSent(domain.lastChallengeMailSent);
        return result;
    }

    /**
     * @return the ACLs the logged-in RA has set, by the RA they allow
     */
    public QUAVAROTypesDomainACL[] getACLs(StandInCA.Call call) {
        return acls(call.ra).values().toArray(new QUAVAROTypesDomainACL[0]);
    }

    /**
     * Sets the logged-in RA's ACL for another RA; an empty or missing Allowed removes it.
     *
     * @return true
     */
    public Boolean setACL(StandInCA.Call call) {
        QUAVAROTypesDomainACL acl = (QUAVAROTypesDomainACL) call.get("ACL");
        if (acl == null || !StandInCA.RAS.containsKey(acl.getRaID())) {
            throw new IllegalArgumentException("ACL without a known RaID");
        }
        if (acl.getAllowed() == null || acl.getAllowed().length == 0) {
            acls(call.ra).remove(acl.getRaID());
        } else {
            acls(call.ra).put(acl.getRaID(), acl);
        }
        return true;
    }

    private Map<Integer, QUAVAROTypesDomainACL> acls(int ra) {
        return acls.computeIfAbsent(ra, key -> new TreeMap<>());
    }

    /**
     * Fills a (plain or extended) list result with the RA's domains, the Change and the ACL for RaID.
     */
    private <T extends QUAVAROTypesDomainListResult> T list(StandInCA.Call call, T result) throws Exception {
        boolean extended = result instanceof QUAVAROTypesExtendedDomainListResult;
        List<QUAVAROTypesDomain> entries = new ArrayList<>();
        for (StandInCA.Domain domain : ca.domains) {
            if (domain.raId == call.ra) {
                QUAVAROTypesDomain entry = extended ? new QUAVAROTypesExtendedDomain() : new QUAVAROTypesDomain();
                entry.setName(domain.name);
                entry.setType(domain.type);
                entry.setSecret(domain.secret);
                entry.setApproved(domain.approved);
                entry.setApprovedDate(domain.approvedDate);
                if (extended) {
                    QUAVAROTypesExtendedDomain more = (QUAVAROTypesExtendedDomain) entry;
                    more.setMethod(domain.method);
                    more.setChallengeMailAddress(domain.challengeMailAddress);
                    more.setLastChallengeMailSent(domain.lastChallengeMailSent);
                }
                entries.add(entry);
            }
        }
        if (extended) {
            ((QUAVAROTypesExtendedDomainListResult) result).setResult(entries.toArray(new QUAVAROTypesExtendedDomain[0]));
        } else {
            result.setResult(entries.toArray(new QUAVAROTypesDomain[0]));
        }
        result.setChange(change(call.ra));
        result.setACL(acls(call.ra).get(call.integer("RaID")));
        return result;
    }

    /**
     * @return the Change: SHA-1 (hex) of all that the RA's domain entries hold
     */
    private String change(int ra) throws Exception {
        StringBuilder text = new StringBuilder();
        for (StandInCA.Domain d : ca.domains) {
            if (d.raId == ra) {
                text.append(String.join("|", d.name, d.type, "" + d.secret, "" + d.approved, time(d.approvedDate),
                    d.method, d.challengeMailAddress, time(d.lastChallengeMailSent))).append('\n');
            }
        }
        return Cryptography.sha1(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String time(Date date) {
        return date == null ? "-" : Long.toString(date.getTime());
    }

    /**
     * @throws IllegalArgumentException unless the call's Change is the RA's current one
     */
    private void checkChange(StandInCA.Call call) throws Exception {
        if (!change(call.ra).equals(call.string("Change"))) {
            throw new IllegalArgumentException("Change " + call.string("Change") + " is not current; list the domains again");
        }
    }

    /**
     * @param required whether a missing domain is a refusal
     * @return the logged-in RA's domain of the call's Name and Type, or null if none and not required
     */
    private StandInCA.Domain domain(StandInCA.Call call, boolean required) {
        String name = call.string("Name");
        for (StandInCA.Domain domain : ca.domains) {
            if (domain.raId == call.ra && domain.name.equalsIgnoreCase(name) && domain.type.equals(call.string("Type"))) {
                return domain;
            }
        }
        if (required) {
            throw new IllegalArgumentException("No domain " + name + " of type " + call.string("Type") + " for RA " + call.ra);
        }
        return null;
    }

    /**
     * @return whether a name is the domain or a name under it, ignoring case
     */
    private static boolean under(String name, String domain) {
        String n = name.toLowerCase(Locale.ROOT);
        String d = domain.toLowerCase(Locale.ROOT);
        return n.equals(d) || n.endsWith("." + d);
    }

    /**
     * @return the RA's certificates with that status ("*" for any) and a CN or DNS name under the domain
     */
    private QUAVAROTypesShortCertInfo[] certificates(int ra, String domain, String status) throws Exception {
        List<QUAVAROTypesShortCertInfo> result = new ArrayList<>();
        for (StandInCA.Issued entry : ca.issued.values()) {
            if (entry.raId == ra && ("*".equals(status) || status.equals(entry.status))
                && names(entry.cert).stream().anyMatch(name -> under(name, domain))) {
                QUAVAROTypesShortCertInfo info = new QUAVAROTypesShortCertInfo();
                info.setSerial(entry.cert.getSerialNumber());
                info.setSubjectDN(StandInCA.subject(entry.cert).toString());
                info.setRaID(entry.raId);
                info.setNotAfter(entry.cert.getNotAfter());
                result.add(info);
            }
        }
        return result.toArray(new QUAVAROTypesShortCertInfo[0]);
    }

    /**
     * @return a certificate's common names and DNS alternative names
     */
    private static List<String> names(X509Certificate cert) throws Exception {
        List<String> names = new ArrayList<>();
        for (RDN rdn : StandInCA.subject(cert).getRDNs(BCStyle.CN)) {
            names.add(IETFUtils.valueToString(rdn.getFirst().getValue()));
        }
        if (cert.getSubjectAlternativeNames() != null) {
            for (List<?> san : cert.getSubjectAlternativeNames()) {
                if (Integer.valueOf(2).equals(san.get(0))) {
                    names.add((String) san.get(1));
                }
            }
        }
        return names;
    }

    /**
     * @return the constructed addresses, method 4-Constructed-Mail, for the name (without a leading
     *     "*.") and each parent domain of two labels or more
     */
    private static List<QUAVAROTypesValidationParameter> validationParameters(String name) {
        List<QUAVAROTypesValidationParameter> result = new ArrayList<>();
        String[] labels = name == null ? new String[0] : name.replaceFirst("^\\*\\.", "").toLowerCase(Locale.ROOT).split("\\.");
        for (int i = 0; i + 2 <= labels.length; i++) {
            String domain = String.join(".", Arrays.copyOfRange(labels, i, labels.length));
            for (String local : MAIL_LOCALS) {
                QUAVAROTypesValidationParameter parameter = new QUAVAROTypesValidationParameter();
                parameter.setName(name);
                parameter.setMethod(MAIL_METHOD);
                parameter.setEMail(local + "@" + domain);
                parameter.setADNs(new String[]{domain});
                result.add(parameter);
            }
        }
        return result;
    }
}

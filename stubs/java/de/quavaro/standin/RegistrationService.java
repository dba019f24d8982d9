package de.quavaro.standin;

import de.quavaro.soap.QUAVAROTypesCAInfo;
import de.quavaro.soap.QUAVAROTypesCAStatus;
import de.quavaro.soap.QUAVAROTypesCertificateInfo;
import de.quavaro.soap.QUAVAROTypesExtendedObjectInfo;
import de.quavaro.soap.QUAVAROTypesExtendedRequestInfo;
import de.quavaro.soap.QUAVAROTypesExtendedRequestParameters;
import de.quavaro.soap.QUAVAROTypesObjectInfo;
import de.quavaro.soap.QUAVAROTypesRenewRequestResult;
import de.quavaro.soap.QUAVAROTypesRequestData;
import de.quavaro.soap.QUAVAROTypesRequestInfo;
import de.quavaro.soap.QUAVAROTypesRequestParameters;
import de.quavaro.soap.QUAVAROTypesRevocationInfo;
import de.quavaro.soap.QUAVAROTypesRevocationParameters;
import de.quavaro.validators.Email;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/**
 * Stand-in for the CA server's Registration service: it is no real CA. Each method answers the
 * operation of its name for the logged-in RA; a refusal is thrown and becomes a SOAP Fault.
 * Requests, certificates and revocations of another RA are refused as if they did not exist.
 */
public class RegistrationService {

    private static final long DAY = 24L * 3600 * 1000;

    private final StandInCA ca;
    /**
     * Per request serial, the addresses a confirmation mail went to; the stand-in has no reply step,
     * so these count as confirmed.
     */
    private final Map<Integer, Set<String>> confirmed = new HashMap<>();

    /**
     * Answers for the stand-in's data.
     */
    public RegistrationService(StandInCA ca) {
        this.ca = ca;
    }

    /**
     * @return the counts of the RA's NEW requests and NEW revocations
     */
    public QUAVAROTypesCAStatus getCAStatus(StandInCA.Call call) {
        QUAVAROTypesCAStatus status = new QUAVAROTypesCAStatus();
        status.setRequestNewCount((int) ca.requests.stream()
            .filter(r -> r.raId == call.ra && "NEW".equals(r.status)).count());
        status.setRevocationNewCount((int) ca.revocations.stream()
            .filter(v -> v.raId == call.ra && "NEW".equals(v.status)).count());
        return status;
    }

    /**
     * @return the CA information, RALoginID the logged-in RA
     */
    public QUAVAROTypesCAInfo getCAInfo(StandInCA.Call call) throws Exception {
        return ca.caInfo(call.ra);
    }

    /**
     * Searches by Type, Status, Offset and Limit.
     */
    public QUAVAROTypesObjectInfo[] searchItems(StandInCA.Call call) throws Exception {
        return search(call, QUAVAROTypesObjectInfo.class);
    }

    /**
     * Searches by Type, Status, Role and DesiredRaID, for serials after LastSerial.
     */
    public QUAVAROTypesExtendedObjectInfo[] searchItems2(StandInCA.Call call) throws Exception {
        return search(call, QUAVAROTypesExtendedObjectInfo.class);
    }

    /**
     * Searches by Type, Status, Offset and Limit, with the extended answers.
     */
    public QUAVAROTypesExtendedObjectInfo[] searchExtendedItems(StandInCA.Call call) throws Exception {
        return search(call, QUAVAROTypesExtendedObjectInfo.class);
    }

    /**
     * Searches by Type, Status, Role, Offset and Limit.
     */
    public QUAVAROTypesExtendedObjectInfo[] searchItemsByRole(StandInCA.Call call) throws Exception {
        return search(call, QUAVAROTypesExtendedObjectInfo.class);
    }

    /**
     * Searches by Type, Status, Offset, Limit and DesiredRaID.
     */
    public QUAVAROTypesExtendedObjectInfo[] searchItemsForRaID(StandInCA.Call call) throws Exception {
        return search(call, QUAVAROTypesExtendedObjectInfo.class);
    }

    /**
     * @return the info of the RA's request of Serial, as Public answers it
     */
    public QUAVAROTypesRequestInfo getRequestInfo(StandInCA.Call call) throws Exception {
        return ca.requestInfo(request(call), new QUAVAROTypesRequestInfo(), new QUAVAROTypesRequestParameters());
    }

    /**
     * @return the request info with ValidityDays, the e-mail addresses as Email entries and the
     *         approving RA certificate's serial and CN
     */
    public QUAVAROTypesExtendedRequestInfo getExtendedRequestInfo(StandInCA.Call call) throws Exception {
        StandInCA.Request request = request(call);
        QUAVAROTypesExtendedRequestParameters parameters = new QUAVAROTypesExtendedRequestParameters();
        QUAVAROTypesExtendedRequestInfo info = ca.requestInfo(request, new QUAVAROTypesExtendedRequestInfo(), parameters);
        parameters.setValidityDays(request.validityDays);
        List<Email> emails = new ArrayList<>();
        for (String address : request.emails()) {
            int at = address.lastIndexOf('@');
            emails.add(set(set(set(new Email(), "Local", address.substring(0, at)), "Domain", address.substring(at + 1)),
                "RequestSerial", (long) request.serial));
        }
        set(parameters, "EMailAddresses", emails.toArray(new Email[0]));
        set(info, "Parameters", parameters);
        if (request.signer != null) {
            info.setSignerCertificateSerial(request.signer.getSerialNumber());
            info.setSignerCN(cn(StandInCA.subject(request.signer)));
        }
        return info;
    }

    /**
     * @return the request as submitted: PKCS#10, alternative names, role, additional data, publish flag
     */
    public QUAVAROTypesRequestData getRequestData(StandInCA.Call call) {
        StandInCA.Request request = request(call);
        QUAVAROTypesRequestData data = new QUAVAROTypesRequestData();
        data.setSerial(request.serial);
        data.setRaID(request.raId);
        data.setPKCS10(request.pkcs10Text);
        data.setAltNames(request.altNames);
        data.setRole(request.role);
        data.setAddName(request.addName);
        data.setAddEMail(request.addEMail);
        data.setAddOrgUnit(request.addOrgUnit);
        data.setPublish(request.publish);
        return data;
    }

    /**
     * @return the request's printout in Format, as Public answers it
     */
    public byte[] getRequestPrintout(StandInCA.Call call) throws Exception {
        return ca.printout(request(call), call.string("Format"));
    }

    /**
     * Replaces the editable parameters; status PENDING.
     */
    public Boolean setRequestParameters(StandInCA.Call call) {
        return edit(call);
    }

    /**
     * Replaces the editable parameters and ValidityDays; status PENDING.
     */
    public Boolean setExtendedRequestParameters(StandInCA.Call call) {
        return edit(call);
    }

    /**
     * @return the bytes the RA signs: a header with the request as it would be issued, and its PKCS#10
     */
    public byte[] getRawRequest(StandInCA.Call call) {
        return raw(request(call));
    }

    /**
     * Checks Content and Signature, issues the certificate and archives the request.
     */
    public Boolean approveRequest(StandInCA.Call call) throws Exception {
        StandInCA.Request request = request(call);
        status("Request " + request.serial, request.status, "NEW", "PENDING", "RENEW");
        X509Certificate signer = signer(call, raw(request));
        Date notBefore = request.notBefore != null ? request.notBefore : new Date();
        Date notAfter = request.notAfter != null ? request.notAfter
            : new Date(notBefore.getTime() + request.validityDays * DAY);
        X509Certificate cert = ca.issue(new X500Name(request.subject), StandInCA.publicKey(request), request.altNames,
            notBefore, notAfter, false);
        ca.record(cert, request.raId, request, request.role);
        request.signer = signer;
        request.approved = new Date();
        request.status = "ARCHIVED";
        return true;
    }

    /**
     * Deletes a request that is not yet approved.
     */
    public Boolean deleteRequest(StandInCA.Call call) {
        StandInCA.Request request = request(call);
        status("Request " + request.serial, request.status, "NEW", "PENDING", "RENEW");
        request.status = "DELETED";
        request.deleted = new Date();
        return true;
    }

    /**
     * @return the serial of a RENEW copy of an ARCHIVED request
     */
    public Integer renewRequest(StandInCA.Call call) throws Exception {
        return renew(call).serial;
    }

    /**
     * Renews as renewRequest, with Publish set for server roles.
     */
    public QUAVAROTypesRenewRequestResult renewRequestSetPublishIfNeeded(StandInCA.Call call) throws Exception {
        StandInCA.Request request = renew(call);
        boolean server = request.role.endsWith("Server");
        QUAVAROTypesRenewRequestResult result = new QUAVAROTypesRenewRequestResult();
        result.setHasChanged(server && !request.publish);
        request.publish |= server;
        result.setSerial(request.serial);
        result.setServer(server);
        result.setPublish(request.publish);
        return result;
    }

    /**
     * Asks for the revocation of a VALID certificate of the RA.
     */
    public Integer newRevocationRequest(StandInCA.Call call) {
        StandInCA.Issued entry = certificate(call);
        status("Certificate " + call.big("Serial"), entry.status, "VALID");
        return ca.newRevocation(entry, call.string("Reason"));
    }

    /**
     * @return the bytes the RA signs: a header with the revocation, and the certificate
     */
    public byte[] getRawRevocationRequest(StandInCA.Call call) throws Exception {
        return raw(revocation(call));
    }

    /**
     * Checks Content and Signature and revokes the certificate.
     */
    public Boolean approveRevocationRequest(StandInCA.Call call) throws Exception {
        StandInCA.Revocation revocation = revocation(call);
        status("Revocation " + revocation.serial, revocation.status, "NEW");
        signer(call, raw(revocation));
        ca.revoke(revocation.certSerial);
        revocation.status = "APPROVED";
        revocation.approved = new Date();
        return true;
    }

    /**
     * Deletes a NEW revocation.
     */
    public Boolean deleteRevocationRequest(StandInCA.Call call) {
        StandInCA.Revocation revocation = revocation(call);
        status("Revocation " + revocation.serial, revocation.status, "NEW");
        revocation.status = "DELETED";
        revocation.deleted = new Date();
        return true;
    }

    /**
     * @return the PEM of the RA's certificate of Serial
     */
    public String getCertificate(StandInCA.Call call) throws Exception {
        return StandInCA.pem(certificate(call).cert);
    }

    /**
     * @return the PEM of the certificate issued for the request, "" while none is
     */
    public String getCertificateByRequestSerial(StandInCA.Call call) throws Exception {
        StandInCA.Issued entry = ca.certificateOf(request(call));
        return entry == null ? "" : StandInCA.pem(entry.cert);
    }

    /**
     * @return the request serial, publish flag, role, status and PEM of the RA's certificate of Serial
     */
    public QUAVAROTypesCertificateInfo getCertificateInfo(StandInCA.Call call) throws Exception {
        StandInCA.Issued entry = certificate(call);
        QUAVAROTypesCertificateInfo info = new QUAVAROTypesCertificateInfo();
        if (entry.request != null) {
            info.setRequestSerial(entry.request.serial);
            info.setPublish(entry.request.publish);
        }
        info.setRole(entry.role);
        info.setStatus(entry.status);
        info.setPEM(StandInCA.pem(entry.cert));
        return info;
    }

    /**
     * @return the status, dates, certificate serial, RA and reason of a revocation
     */
    public QUAVAROTypesRevocationInfo getRevocationInfo(StandInCA.Call call) {
        StandInCA.Revocation revocation = revocation(call);
        QUAVAROTypesRevocationInfo info = new QUAVAROTypesRevocationInfo();
        StandInCA.fillDates(info, revocation);
        info.setCertificateSerial(revocation.certSerial);
        info.setRaID(revocation.raId);
        QUAVAROTypesRevocationParameters parameters = new QUAVAROTypesRevocationParameters();
        parameters.setReason(revocation.reason);
        info.setParameters(parameters);
        return info;
    }

    /**
     * Replaces the reason of a NEW revocation.
     */
    public Boolean setRevocationParameters(StandInCA.Call call) {
        StandInCA.Revocation revocation = revocation(call);
        status("Revocation " + revocation.serial, revocation.status, "NEW");
        revocation.reason = ((QUAVAROTypesRevocationParameters) call.get("Parameters")).getReason();
        return true;
    }

    /**
     * @return each {@code name-lang} of Names from the stand-in's resource folder
     */
    public byte[][] getResources(StandInCA.Call call) throws Exception {
        String[] names = (String[]) call.get("Names");
        byte[][] result = new byte[names.length][];
        for (int i = 0; i < names.length; i++) {
            InputStream in = names[i].matches("[\\w.]+-[a-z]{2}")
                ? getClass().getResourceAsStream("/standin-resources/" + names[i]) : null;
            if (in == null) {
                throw new IllegalArgumentException("Unknown resource " + names[i]);
            }
            try (in) {
                result[i] = in.readAllBytes();
            }
        }
        return result;
    }

    /**
     * Mails the request's data to each of EMails, which must all be addresses of the request.
     *
     * @return false for no address
     */
    public Boolean sendConfirmationEMail(StandInCA.Call call) throws Exception {
        StandInCA.Request request = request(call);
        List<String> addresses = Arrays.asList((String[]) call.get("EMails"));
        for (String address : addresses) {
            if (!request.emails().contains(address)) {
                throw new IllegalArgumentException(address + " is no address of request " + request.serial);
            }
        }
        String text = new String(ca.printout(request, "text/plain"), StandardCharsets.UTF_8);
        for (String address : addresses) {
            ca.mail(address, "Confirmation of certificate request " + request.serial, text);
        }
        confirmed.computeIfAbsent(request.serial, s -> new HashSet<>()).addAll(addresses);
        return !addresses.isEmpty();
    }

    /**
     * @return whether a DNS name (or a CN that is a domain name) of the request ends in a TLD that
     *         is not in the TLD list
     */
    public Boolean showLocalDomainWarning(StandInCA.Call call) {
        StandInCA.Request request = request(call);
        List<String> names = new ArrayList<>();
        for (String altName : request.altNames) {
            if (altName.startsWith("DNS:")) {
                names.add(altName.substring(4));
            }
        }
        String cn = cn(new X500Name(request.subject));
        if (cn.matches("[\\w-]+(\\.[\\w-]+)+")) {
            names.add(cn);
        }
        for (String name : names) {
            String tld = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            if (!Arrays.asList(StandInCA.TLDS).contains(tld)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The one filter of the five searches: the RA's requests, certificates and revocations by Type,
     * Status and Role (null, "" or "*" for any), serials after LastSerial, ascending, from Offset,
     * at most Limit (0 for all). A DesiredRaID other than the logged-in RA is refused.
     */
    private <T extends QUAVAROTypesObjectInfo> T[] search(StandInCA.Call call, Class<T> kind) throws Exception {
        Object desired = call.get("DesiredRaID");
        if (desired != null) {
            own(call, (Integer) desired, "RA " + desired);
        }
        List<T> found = new ArrayList<>();
        for (StandInCA.Request r : ca.requests) {
            add(found, kind, call, "request", BigInteger.valueOf(r.serial), r.status, r.raId, r.role, r, null, r.submitted);
        }
        for (StandInCA.Issued e : ca.issued.values()) {
            add(found, kind, call, "certificate", e.cert.getSerialNumber(), e.status, e.raId, e.role, e.request, e.cert,
                e.cert.getNotBefore());
        }
        for (StandInCA.Revocation v : ca.revocations) {
            StandInCA.Issued e = ca.issued.get(v.certSerial);
            add(found, kind, call, "revocation", BigInteger.valueOf(v.serial), v.status, v.raId, e.role, e.request,
                e.cert, v.submitted);
        }
        found.sort(Comparator.comparing(QUAVAROTypesObjectInfo::getSerial));
        BigInteger last = call.big("LastSerial");
        found.removeIf(info -> last != null && info.getSerial().compareTo(last) <= 0);
        int from = Math.min(found.size(), call.get("Offset") == null ? 0 : call.integer("Offset"));
        int limit = call.integer("Limit");
        List<T> page = found.subList(from, limit > 0 ? Math.min(found.size(), from + limit) : found.size());
        @SuppressWarnings("unchecked")
        T[] result = page.toArray((T[]) Array.newInstance(kind, 0));
        return result;
    }

    /**
     * Adds the answer for one item to found if it is the RA's and matches Type, Status and Role.
     */
    private <T extends QUAVAROTypesObjectInfo> void add(List<T> found, Class<T> kind, StandInCA.Call call, String type,
        BigInteger serial, String status, int raId, String role, StandInCA.Request request, X509Certificate cert,
        Date date) throws Exception {
        if (raId != call.ra || !matches(call.string("Type"), type) || !matches(call.string("Status"), status)
            || !matches(call.string("Role"), role)) {
            return;
        }
        T info = kind.getDeclaredConstructor().newInstance();
        info.setSerial(serial);
        info.setSubject(cert != null ? StandInCA.subject(cert).toString() : request.subject);
        info.setRole(role);
        info.setDate(date);
        if (request != null) {
            info.setEMail(request.emails().isEmpty() ? null : request.emails().get(0));
        }
        if (info instanceof QUAVAROTypesExtendedObjectInfo) {
            QUAVAROTypesExtendedObjectInfo extended = (QUAVAROTypesExtendedObjectInfo) info;
            extended.setRaID(raId);
            extended.setNotBefore(cert != null ? cert.getNotBefore() : request.notBefore);
            if (request != null) {
                List<String> open = new ArrayList<>(request.emails());
                open.removeAll(confirmed.getOrDefault(request.serial, Set.of()));
                set(extended, "UnconfirmedEMails", open.size());
                extended.setAdditionalName(request.addName);
                extended.setAdditionalEMail(request.addEMail);
                extended.setAdditionalUnit(request.addOrgUnit);
            }
        }
        found.add(info);
    }

    private static boolean matches(String wanted, String value) {
        return wanted == null || wanted.isEmpty() || "*".equals(wanted) || wanted.equals(value);
    }

    /**
     * Replaces the editable parameters of RequestParameters (and ValidityDays of the extended ones).
     */
    private Boolean edit(StandInCA.Call call) {
        StandInCA.Request request = request(call);
        status("Request " + request.serial, request.status, "NEW", "PENDING", "RENEW");
        QUAVAROTypesRequestParameters parameters = (QUAVAROTypesRequestParameters) call.get("RequestParameters");
        String[] altNames = StandInCA.checkRoleAndAltNames(parameters.getRole(), parameters.getSubjectAltNames());
        request.subject = new X500Name(parameters.getSubject()).toString();
        request.altNames = altNames;
        request.role = parameters.getRole();
        request.notBefore = parameters.getNotBefore();
        request.notAfter = parameters.getNotAfter();
        request.addName = parameters.getAdditionalName();
        request.addEMail = parameters.getAdditionalEMail();
        request.addOrgUnit = parameters.getAdditionalUnit();
        if (parameters instanceof QUAVAROTypesExtendedRequestParameters) {
            Integer days = ((QUAVAROTypesExtendedRequestParameters) parameters).getValidityDays();
            request.validityDays = days != null ? days : request.validityDays;
        }
        request.status = "PENDING";
        return true;
    }

    /**
     * Stores a RENEW copy of an ARCHIVED request of the RA, its validity counted from approval.
     */
    private StandInCA.Request renew(StandInCA.Call call) throws IllegalAccessException {
        StandInCA.Request old = request(call);
        status("Request " + old.serial, old.status, "ARCHIVED");
        StandInCA.Request copy = new StandInCA.Request();
        for (Field field : StandInCA.Request.class.getFields()) {
            field.set(copy, field.get(old));
        }
        copy.serial = ca.nextSerial();
        copy.status = "RENEW";
        copy.submitted = new Date();
        copy.approved = null;
        copy.notBefore = null;
        copy.notAfter = null;
        copy.signer = null;
        ca.requests.add(copy);
        return copy;
    }

    private static byte[] raw(StandInCA.Request r) {
        return raw(r.pkcs10Text, "TYPE", "PKCS#10", "SERIAL", r.serial, "RA", r.raId, "ROLE", r.role, "SUBJECT",
            r.subject, "SUBJECT_ALT_NAME", String.join(", ", r.altNames), "NOTBEFORE", StandInCA.formatDate(r.notBefore),
            "NOTAFTER", StandInCA.formatDate(r.notAfter), "VALIDITY_DAYS", r.validityDays, "PUBLISH", r.publish);
    }

    private byte[] raw(StandInCA.Revocation v) throws Exception {
        return raw(StandInCA.pem(ca.issued.get(v.certSerial).cert), "TYPE", "CRR", "SERIAL", v.serial, "RA", v.raId,
            "CERT_SERIAL", v.certSerial, "REASON", v.reason, "SUBMITTED", StandInCA.formatDate(v.submitted));
    }

    /**
     * @return a header of KEY=value lines, then the PEM
     */
    private static byte[] raw(String pem, Object... fields) {
        StringBuilder text = new StringBuilder("-----BEGIN HEADER-----\n");
        for (int i = 0; i < fields.length; i += 2) {
            text.append(fields[i]).append('=').append(fields[i + 1]).append('\n');
        }
        return text.append("-----END HEADER-----\n").append(pem).toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Checks an approval: Content must be raw, Signature a detached PKCS#7 over it that verifies
     * with its embedded signer certificate, a VALID certificate of this CA.
     *
     * @return the signer certificate
     */
    private X509Certificate signer(StandInCA.Call call, byte[] raw) {
        if (!Arrays.equals(raw, (byte[]) call.get("Content"))) {
            throw new IllegalArgumentException("Content is not the raw request as it stands");
        }
        try {
            byte[] der = Base64.getMimeDecoder().decode(call.string("Signature")
                .replace("-----BEGIN PKCS7-----", "").replace("-----END PKCS7-----", "").trim());
            CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(raw), der);
            SignerInformation info = signed.getSignerInfos().getSigners().iterator().next();
            X509CertificateHolder holder = (X509CertificateHolder) signed.getCertificates().getMatches(info.getSID())
                .iterator().next();
            X509Certificate cert = new JcaX509CertificateConverter().getCertificate(holder);
            StandInCA.Issued entry = ca.issued.get(cert.getSerialNumber());
            if (entry != null && entry.cert.equals(cert) && "VALID".equals(entry.status)
                && info.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert))) {
                return cert;
            }
        } catch (Exception ex) {
            // refused below
        }
        throw new IllegalArgumentException("Signature is not one by a valid certificate of this CA");
    }

    /**
     * @return the RA's request of Serial
     */
    private StandInCA.Request request(StandInCA.Call call) {
        StandInCA.Request request = ca.request(((Number) call.get("Serial")).intValue());
        own(call, request.raId, "request " + request.serial);
        return request;
    }

    /**
     * @return the RA's certificate of Serial
     */
    private StandInCA.Issued certificate(StandInCA.Call call) {
        StandInCA.Issued entry = ca.issued.get(call.big("Serial"));
        own(call, entry == null ? -1 : entry.raId, "certificate " + call.big("Serial"));
        return entry;
    }

    /**
     * @return the RA's revocation of Serial
     */
    private StandInCA.Revocation revocation(StandInCA.Call call) {
        StandInCA.Revocation found = ca.revocations.stream().filter(v -> v.serial == call.integer("Serial"))
            .findFirst().orElse(null);
        own(call, found == null ? -1 : found.raId, "revocation " + call.integer("Serial"));
        return found;
    }

    /**
     * Refuses an item of another RA (or none) as if it did not exist.
     */
    private static void own(StandInCA.Call call, int raId, String item) {
        if (raId != call.ra) {
            throw new IllegalArgumentException("No " + item + " of RA " + call.ra);
        }
    }

    private static void status(String item, String status, String... allowed) {
        if (!Arrays.asList(allowed).contains(status)) {
            throw new IllegalArgumentException(item + " is " + status);
        }
    }

    /**
     * Sets a field that has no setter, the subclass's where a subclass shadows it.
     */
    private static <T> T set(T target, String name, Object value) throws ReflectiveOperationException {
        for (Class<?> c = target.getClass(); c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                field.set(target, value);
                return target;
            } catch (NoSuchFieldException ex) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * @return the first CN of a name, "" if it has none
     */
    private static String cn(X500Name name) {
        RDN[] cns = name.getRDNs(BCStyle.CN);
        return cns.length == 0 ? "" : IETFUtils.valueToString(cns[0].getFirst().getValue());
    }
}

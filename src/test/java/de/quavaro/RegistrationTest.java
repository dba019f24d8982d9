/*
 * Exercises the Registration SOAP interface of the in-process CA started by StandInTestBase,
 * acting as RA 1. Each test first submits fresh requests through the Public interface with submit,
 * then drives them through search, editing, approval, renewal, revocation, mail confirmation or
 * resource lookup. Every test shares one CA and one logged-in client, so requests left by earlier
 * tests remain in the CA. The assertions therefore compare against a snapshot taken beforehand, or
 * against serials relative to the test's own submissions, and never against absolute totals. The
 * helpers approve and fetch certificates, check refusal messages, and reduce search results to
 * plain serial lists.
 */
package de.quavaro;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quavaro.example.IssueCertificate;
import de.quavaro.soap.QUAVARORegistration;
import de.quavaro.soap.QUAVAROTypesCAStatus;
import de.quavaro.soap.QUAVAROTypesCertificateInfo;
import de.quavaro.soap.QUAVAROTypesExtendedObjectInfo;
import de.quavaro.soap.QUAVAROTypesExtendedRequestInfo;
import de.quavaro.soap.QUAVAROTypesExtendedRequestParameters;
import de.quavaro.soap.QUAVAROTypesObjectInfo;
import de.quavaro.soap.QUAVAROTypesRenewRequestResult;
import de.quavaro.soap.QUAVAROTypesRequestParameters;
import de.quavaro.soap.QUAVAROTypesRevocationInfo;
import de.quavaro.soap.QUAVAROTypesRevocationParameters;
import de.quavaro.tools.Cryptography;
import de.quavaro.validators.Email;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The Registration service against the stand-in CA, one test per job of an RA.
 */
class RegistrationTest extends StandInTestBase {

    /**
     * A fresh Registration port is taken from the shared client on every call; that client logged
     * in with the RA PKCS#12 store, so calls run as RA 1.
     */
    private static QUAVARORegistration reg() {
        return client.getRegistration();
    }

    /**
     * Approval signs the stored raw request with the RA key (see approve), then the PEM
     * certificate for that request serial is parsed. approve throws if the request is in a state
     * that cannot be approved.
     */
    private static X509Certificate issue(int serial) throws Exception {
        approve(serial);
        return Cryptography.getCertificateFromPEM(reg().getCertificateByRequestSerial(serial));
    }

    /**
     * Passes only if call throws some Exception whose message contains part; the actual message is
     * the failure text, so a mismatch shows what the CA said instead.
     */
    private static void refused(String part, Executable call) {
        Exception refusal = assertThrows(Exception.class, call);
        assertTrue(refusal.getMessage().contains(part), refusal.getMessage());
    }

    /**
     * Search results are reduced to int serials in the order returned, so they can be compared
     * directly with List.of.
     */
    private static List<Integer> serials(QUAVAROTypesObjectInfo[] items) {
        List<Integer> result = new ArrayList<>();
        for (QUAVAROTypesObjectInfo item : items) {
            result.add(item.getSerial().intValue());
        }
        return result;
    }

    @Test
    void statusCountsFollowRequestsAndRevocations() throws Exception {
        // Only differences from this snapshot are asserted, because other tests leave requests and
        // revocations in the same CA.
        QUAVAROTypesCAStatus before = reg().getCAStatus();
        int serial = submit("CN=count.example.org,O=Example,C=DE", "User");
        assertEquals(before.getRequestNewCount() + 1, reg().getCAStatus().getRequestNewCount());
        X509Certificate cert = issue(serial);
        // Back to the snapshot value, so approval moves the request out of the NEW count.
        assertEquals(before.getRequestNewCount(), reg().getCAStatus().getRequestNewCount());
        reg().newRevocationRequest(cert.getSerialNumber(), "test");
        assertEquals(before.getRevocationNewCount() + 1, reg().getCAStatus().getRevocationNewCount());
        // The client logged in with the RA store is seen as RA login 1.
        assertEquals(1, reg().getCAInfo().getRALoginID());
    }

    @Test
    void searchesPageByLastSerialAndFilterByOffsetRoleAndRA() throws Exception {
        int first = submit("CN=a.example.org,O=Example,C=DE", "Mail Server", "email:a@example.org");
        int second = submit("CN=b.example.org,O=Example,C=DE", "Mail Server");
        int third = submit("CN=c.example.org,O=Example,C=DE", "Mail Server");
        // The arguments are: type request, status NEW, empty role, no RA filter, serials after
        // first - 1, at most 2 items. Since first, second and third were submitted in that order,
        // this page is exactly first and second.
        QUAVAROTypesExtendedObjectInfo[] page = reg().searchItems2("request", "NEW", "", null,
            BigInteger.valueOf(first - 1), 2);
        assertEquals(List.of(first, second), serials(page));
        // The extended view carries the first email address given at submission and the RA the
        // request belongs to.
        assertEquals("a@example.org", page[0].getEMail());
        assertEquals(1, page[0].getRaID());
        // Paging on from the last serial of the previous page (second), with any status, role Mail
        // Server and RA 1, leaves only third.
        assertEquals(List.of(third), serials(reg().searchItems2("request", "*", "Mail Server", 1,
            page[1].getSerial(), 2)));
        // The client is RA 1, so asking for RA 2 is refused rather than answered with an empty
        // list.
        refused("No RA 2", () -> reg().searchItems2("request", "*", null, 2, null, 10));

        // These searches use an offset instead of a last serial: count every request (up to 1000),
        // then start at count - 1 to get only the newest. For example, with 12 requests, offset 11
        // yields the twelfth, which is third.
        int count = reg().searchItems("request", "*", 0, 1000).length;
        assertEquals(List.of(third), serials(reg().searchItems("request", "*", count - 1, 5)));
        assertEquals(List.of(third), serials(reg().searchItemsForRaID("request", "*", count - 1, 5, 1)));
        refused("No RA 2", () -> reg().searchItemsForRaID("request", "*", 0, 5, 2));
        // The role filter works on the role given at submission: second is listed under Mail
        // Server and absent under User.
        assertTrue(serials(reg().searchItemsByRole("request", "NEW", "Mail Server", 0, 1000)).contains(second));
        assertFalse(serials(reg().searchItemsByRole("request", "NEW", "User", 0, 1000)).contains(second));
        // The test expects the RA's own certificate to be the first VALID certificate, reported
        // with the RA Operator role.
        QUAVAROTypesExtendedObjectInfo raCert = reg().searchExtendedItems("certificate", "VALID", 0, 1)[0];
        assertEquals(ca.raCert.getSerialNumber(), raCert.getSerial());
        assertEquals("RA Operator", raCert.getRole());
    }

    @Test
    void inspectsARequestAndRefusesAnotherRAs() throws Exception {
        int serial = submit("CN=www.example.org,O=Example,C=DE", "Web Server", "DNS:www.example.org",
            "email:web@example.org");
        // Alternative names come back as type-prefixed strings, in submission order.
        assertEquals("[DNS:www.example.org, email:web@example.org]",
            reg().getRequestInfo(serial).getParameters().getSANs().toString());
        QUAVAROTypesExtendedRequestInfo extended = reg().getExtendedRequestInfo(serial);
        // No validity was asked for at submission, and the request reports 365 days.
        assertEquals(365, extended.getParameters().getValidityDays());
        Email email = extended.getParameters().getEmails().get(0);
        assertEquals("web@example.org", email.toString());
        // Each Email object links back to the serial of the request it came from.
        assertEquals(serial, email.getRequestSerial().intValue());
        String pkcs10 = reg().getRequestData(serial).getPKCS10();
        assertTrue(pkcs10.startsWith("-----BEGIN CERTIFICATE REQUEST-----"), pkcs10);
        String text = new String(reg().getRequestPrintout(serial, "text/plain"), UTF_8);
        assertTrue(text.contains("Role: Web Server"), text);
        assertFalse(reg().showLocalDomainWarning(serial));
        assertTrue(reg().showLocalDomainWarning(submit("CN=Intranet,O=Example,C=DE", "Web Server", "DNS:wiki.corp")));

        // The same PKCS#10 is submitted for RA 2 through Public. RA 1 may not see that request,
        // and the refusal names its serial.
        int foreign = client.getPublic().newRequest(2, pkcs10, new String[0], "User", "1", null, null, null, false);
        refused("No request " + foreign, () -> reg().getRequestInfo(foreign));
    }

    @Test
    void editedParametersAreShownAndIssued() throws Exception {
        int serial = submit("CN=old.example.org,O=Example,C=DE", "User");
        QUAVAROTypesRequestParameters parameters = reg().getRequestInfo(serial).getParameters();
        parameters.setSubject("CN=new.example.org,O=Example,C=DE");
        parameters.setSubjectAltNames(new String[]{"DNS:new.example.org"});
        parameters.setRole("Web Server");
        // Editing a request moves its status from NEW to PENDING, as the next assertions show.
        assertTrue(reg().setRequestParameters(serial, parameters));
        assertEquals("Web Server", reg().getRequestInfo(serial).getParameters().getRole());
        assertEquals("PENDING", reg().getRequestInfo(serial).getStatus());

        QUAVAROTypesExtendedRequestParameters extended = reg().getExtendedRequestInfo(serial).getParameters();
        // Validity is only reachable through the extended parameter type, so it is set in a second
        // call before issuing.
        extended.setValidityDays(30);
        assertTrue(reg().setExtendedRequestParameters(serial, extended));
        X509Certificate cert = issue(serial);
        // Both sides are compared as X500Name built from the encoding, which ignores differences
        // in string formatting of the DN.
        assertEquals(new X500Name("CN=new.example.org,O=Example,C=DE"),
            X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()));
        // Each X509Certificate alternative-name entry is a (type, value) list, so get(1) is the
        // DNS name itself.
        assertEquals("new.example.org", cert.getSubjectAlternativeNames().iterator().next().get(1));
        // 30 days is 30 × 24 × 3600 × 1000 = 2,592,000,000 ms. That exceeds the int maximum of
        // 2,147,483,647, so the leading 30L keeps the product long; the certificate must span
        // exactly this time.
        assertEquals(30L * 24 * 3600 * 1000, cert.getNotAfter().getTime() - cert.getNotBefore().getTime());
    }

    @Test
    void exampleIssuesACertificateAndPrintsItsChain() throws Exception {
        // IssueCertificate.main prints to System.out, so output is captured here; the finally
        // block restores the real stream even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, UTF_8));
        try {
            // The arguments are host and port, CA name, RA PKCS#12 path and its password.
            IssueCertificate.main(new String[]{"localhost:" + ca.getPort(), "TestCA", ca.raStore.getPath(), "secret"});
        } finally {
            System.setOut(out);
        }
        String text = printed.toString(UTF_8);
        // Splitting on the marker gives one more part than there are markers, so 3 parts means two
        // certificates were printed: the issued one and a CA certificate.
        assertEquals(3, text.split("-----BEGIN CERTIFICATE-----").length, text);
        assertTrue(text.contains("subject=/C=DE/O=Example/CN=www.example.org"), text);
        // The trailing newline checks that the CA's subject line ends with this CN.
        assertTrue(text.contains("/CN=TestCA Stand-in CA\n"), text);
    }

    @Test
    void fetchesIssuedCertificatesAndRefusesBadApprovals() throws Exception {
        int serial = submit("CN=fetch.example.org,O=Example,C=DE", "User");
        byte[] raw = reg().getRawRequest(serial);
        // copyOf pads the request with one zero byte, so the signed content no longer matches the
        // stored request.
        byte[] other = Arrays.copyOf(raw, raw.length + 1);
        // A correct RA signature over content other than the stored raw request is refused with a
        // Content error.
        refused("Content", () -> reg().approveRequest(serial, other,
            Cryptography.createPKCS7Signed(other, client.getRAPrivateKey(), client.getRACertificate())));
        // Correct content, but signed by a fresh key while presenting the RA certificate, is
        // refused with a Signature error.
        refused("Signature", () -> reg().approveRequest(serial, raw,
            Cryptography.createPKCS7Signed(raw, newKeys().getPrivate(), client.getRACertificate())));

        // Both refusals left the request approvable, so it can still be issued here.
        X509Certificate cert = issue(serial);
        // verify throws unless the certificate was signed by the CA's key.
        cert.verify(ca.caCert.getPublicKey());
        assertEquals(cert, Cryptography.getCertificateFromPEM(reg().getCertificate(cert.getSerialNumber())));
        QUAVAROTypesCertificateInfo info = reg().getCertificateInfo(cert.getSerialNumber());
        assertEquals(serial, info.getRequestSerial());
        assertEquals("VALID", info.getStatus());
        QUAVAROTypesExtendedRequestInfo request = reg().getExtendedRequestInfo(serial);
        // Once issued, the request is archived and records the CN of the RA certificate that
        // signed the approval.
        assertEquals("ARCHIVED", request.getStatus());
        assertEquals("RA Operator 1", request.getSignerCN());
    }

    @Test
    void deletesAndRenewsRequests() throws Exception {
        int gone = submit("CN=gone.example.org,O=Example,C=DE", "User");
        // A deleted request can still be read, now with status DELETED, and approving it is
        // refused.
        assertTrue(reg().deleteRequest(gone));
        assertEquals("DELETED", reg().getRequestInfo(gone).getStatus());
        refused("is DELETED", () -> approve(gone));

        int serial = submit("CN=renew.example.org,O=Example,C=DE", "Web Server", "DNS:renew.example.org");
        // A request can only be renewed once it has been issued; while it is still NEW, renewal is
        // refused.
        refused("is NEW", () -> reg().renewRequest(serial));
        X509Certificate old = issue(serial);
        // Renewal creates a new request with its own serial and status RENEW. Issuing it keeps the
        // subject and gives a higher certificate serial.
        int renewal = reg().renewRequest(serial);
        assertEquals("RENEW", reg().getRequestInfo(renewal).getStatus());
        X509Certificate renewed = issue(renewal);
        assertEquals(old.getSubjectX500Principal(), renewed.getSubjectX500Principal());
        assertTrue(renewed.getSerialNumber().compareTo(old.getSerialNumber()) > 0);

        // A second renewal, this time setting publish if needed, reports a server request whose
        // publish flag is set and was changed. The new request carries that flag.
        QUAVAROTypesRenewRequestResult result = reg().renewRequestSetPublishIfNeeded(serial);
        assertTrue(result.isServer() && result.isPublish() && result.getHasChanged());
        assertTrue(reg().getRequestInfo((int) result.getSerial()).getPublish());
    }

    @Test
    void revokesThroughRegistrationIntoTheCRL() throws Exception {
        X509Certificate cert = issue(submit("CN=revoke.example.org,O=Example,C=DE", "User"));
        int revocation = reg().newRevocationRequest(cert.getSerialNumber(), "key lost");
        // The reason is replaced through a freshly built parameters object, overwriting the key
        // lost reason given at creation.
        QUAVAROTypesRevocationParameters parameters = new QUAVAROTypesRevocationParameters();
        parameters.setReason("superseded");
        assertTrue(reg().setRevocationParameters(revocation, parameters));
        QUAVAROTypesRevocationInfo info = reg().getRevocationInfo(revocation);
        assertEquals("superseded", info.getParameters().getReason());
        assertEquals(cert.getSerialNumber(), info.getCertificateSerial());

        // Revocations are approved like requests: the RA signs the stored raw revocation bytes.
        byte[] raw = reg().getRawRevocationRequest(revocation);
        assertTrue(reg().approveRevocationRequest(revocation, raw,
            Cryptography.createPKCS7Signed(raw, client.getRAPrivateKey(), client.getRACertificate())));
        assertEquals("APPROVED", reg().getRevocationInfo(revocation).getStatus());
        assertEquals("REVOKED", reg().getCertificateInfo(cert.getSerialNumber()).getStatus());
        // The CRL served at the CA's URL must already list the serial after approval, with no
        // further step in the test.
        try (InputStream in = new URL(ca.crlURL()).openStream()) {
            X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
            assertNotNull(crl.getRevokedCertificate(cert.getSerialNumber()));
        }
    }

    @Test
    void deletesARevocationAskedForWithThePin() throws Exception {
        X509Certificate cert = issue(submit("CN=keep.example.org,O=Example,C=DE", "User"));
        // Revocation through Public needs the PIN given at submission (1234, from submit). It
        // stays NEW until the RA acts on it.
        int revocation = client.getPublic().newRevocationRequest(1, cert.getSerialNumber(), "key lost", "1234");
        assertEquals("NEW", reg().getRevocationInfo(revocation).getStatus());
        assertTrue(reg().deleteRevocationRequest(revocation));
        assertEquals("DELETED", reg().getRevocationInfo(revocation).getStatus());
        // Deleting the revocation request leaves the certificate VALID.
        assertEquals("VALID", reg().getCertificateInfo(cert.getSerialNumber()).getStatus());
    }

    @Test
    void sendsConfirmationMailsToTheRequestsAddresses() throws Exception {
        int serial = submit("CN=Mail User,O=Example,C=DE", "User", "email:one@example.org", "email:two@example.org");
        // The page starts after serial - 1 with a limit of 1, so it holds exactly this request.
        // For example, serial 40 gives before 39 and the page [40].
        BigInteger before = BigInteger.valueOf(serial - 1);
        assertEquals(2, reg().searchItems2("request", "*", null, null, before, 1)[0].getUnconfirmedEMails());
        List<Email> emails = reg().getExtendedRequestInfo(serial).getParameters().getEmails();
        assertTrue(reg().sendConfirmationEmail(emails));
        // The CA writes sent mails to its outbox file; both addresses of the request must appear
        // there.
        String outbox = Files.readString(ca.outbox.toPath());
        assertTrue(outbox.contains("To: one@example.org") && outbox.contains("To: two@example.org"), outbox);
        // After the mails are sent, the request reports no unconfirmed addresses.
        assertEquals(0, reg().searchItems2("request", "*", null, null, before, 1)[0].getUnconfirmedEMails());
        // An empty address list sends nothing and returns false.
        assertFalse(reg().sendConfirmationEmail(List.of()));
    }

    @Test
    void answersResourcesAndRefusesUnknownNames() throws Exception {
        // Resources come back in the order of the names asked for; the suffix picks the language
        // variant.
        byte[][] resources = reg().getResources(new String[]{"MailConfirmSSL.yaml-de", "DisplayCertDisplay.yaml-en"});
        assertTrue(new String(resources[0], UTF_8).contains("Zertifikatantrag"));
        assertTrue(new String(resources[1], UTF_8).contains("title: Certificate"));
        // One unknown name makes the whole call fail rather than return a partial result.
        refused("Unknown resource", () -> reg().getResources(new String[]{"Nothing.yaml-en"}));
    }
}

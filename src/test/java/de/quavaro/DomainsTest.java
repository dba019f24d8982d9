/*
 * Tests the client's Domains service against the test CA `ca`. The covered steps are requesting,
 * listing and deleting domains, listing the certificates under a deleted domain, validating a
 * domain by challenge mail, finding certificates by status, and sharing domains with another RA
 * through an ACL. Every call that changes the domain list takes the current change token from
 * change() and answers with a new one. certify() puts VALID certificates of RA 1 into the CA
 * without an approval round. serials() sorts serial numbers so that answers can be compared
 * regardless of their order.
 */
package de.quavaro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quavaro.soap.QUAVARODomains;
import de.quavaro.soap.QUAVAROTypesDomainACL;
import de.quavaro.soap.QUAVAROTypesExtendedDomain;
import de.quavaro.soap.QUAVAROTypesSendChallengeEMailResult;
import de.quavaro.soap.QUAVAROTypesShortCertInfo;
import de.quavaro.soap.QUAVAROTypesValidationParameter;
import de.quavaro.standin.StandInCA;

import java.math.BigInteger;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class DomainsTest extends StandInTestBase {

    private static QUAVARODomains domains() {
        return client.getDomains();
    }

    /**
     * @return RA 1's extended entry of that domain, null if none
     */
    private static QUAVAROTypesExtendedDomain listed(String name) throws Exception {
        // Picks RA 1's entry by exact name from listExtendedDomains, taking the first match.
        return Arrays.stream(domains().listExtendedDomains(1).getResult()).filter(d -> d.getName().equals(name))
            .findFirst().orElse(null);
    }

    private static String change() throws Exception {
        // The token the service hands out for RA 1's current domain list; requestDomain,
        // deleteDomain and setValidationParameter need it.
        return domains().listDomains(1).getChange();
    }

    /**
     * Issues a VALID certificate of RA 1 for a request, as approveRequest does.
     */
    private static BigInteger certify(String cn, String... altNames) throws Exception {
        // The request goes through submit, but the certificate is issued and recorded directly by
        // `ca` under RA 1 with role "Web Server", so no approveRequest call is made.
        StandInCA.Request request = ca.request(submit("CN=" + cn + ",O=Example,C=DE", "Web Server", altNames));
        X509Certificate cert = ca.issue(request.pkcs10.getSubject(), StandInCA.publicKey(request), altNames,
            new Date(), null, false);
        return ca.record(cert, 1, request, "Web Server").cert.getSerialNumber();
    }

    private static List<BigInteger> serials(QUAVAROTypesShortCertInfo[] infos) {
        // Sorted ascending, so the expected lists below must name serials in ascending order.
        return Arrays.stream(infos).map(QUAVAROTypesShortCertInfo::getSerial).sorted().toList();
    }

    @Test
    void requestsListsAndDeletesDomainsWithTheCurrentChange() throws Exception {
        // example.org is already approved for RA 1 before any test step runs.
        assertTrue(listed("example.org").isApproved());
        String before = change();
        String after = domains().requestDomain(1, "intra.example.net", "server", false, before);
        assertNotEquals(before, after);
        QUAVAROTypesExtendedDomain added = listed("intra.example.net");
        assertTrue(added.isSecret());
        assertFalse(added.isApproved());

        // `before` was replaced by `after` when intra.example.net was requested, so reusing it is
        // refused.
        Exception stale = assertThrows(Exception.class,
            () -> domains().requestDomain(1, "other.example.net", "server", true, before));
        assertTrue(stale.getMessage().contains("not current"), stale.getMessage());
        // The test expects deletion to bring back the token from before the request, so the token
        // follows the list's content rather than a running count.
        assertEquals(before, domains().deleteDomain(1, "intra.example.net", "server", after));
        assertNull(listed("intra.example.net"));
        assertArrayEquals(StandInCA.TLDS, domains().getTLDs().getTLDs());
    }

    @Test
    void deleteDomain2ListsTheValidCertificatesUnderTheDomain() throws Exception {
        // Of the four certificates made below, only the one whose CN is the domain and the one
        // with a DNS name under it are expected. The revoked one drops out, and so does
        // "shop.example.com.evil.net", which only starts with the domain.
        String change = domains().requestDomain(1, "shop.example.com", "server", true, change());
        BigInteger byCN = certify("shop.example.com");
        BigInteger byDNS = certify("Shop Server", "DNS:www.shop.example.com");
        ca.revoke(certify("old.shop.example.com"));
        certify("shop.example.com.evil.net");
        var deleted = domains().deleteDomain2(1, "shop.example.com", "server", change);
        // deleteDomain2 answers with the token that is current after the deletion.
        assertEquals(change(), deleted.getChange());
        assertEquals(List.of(byCN, byDNS), serials(deleted.getCertInfos()));
    }

    @Test
    void validatesADomainByChallengeMail() throws Exception {
        QUAVAROTypesValidationParameter[] offered = domains().getValidationParameter("corp.example.eu");
        // Ten ways are offered; entry 8 is the constructed mail to hostmaster of the parent domain
        // example.eu.
        assertEquals(10, offered.length);
        assertEquals("hostmaster@example.eu", offered[8].getEMail());
        assertEquals("4-Constructed-Mail", offered[8].getMethod());
        assertArrayEquals(new String[]{"example.eu"}, offered[8].getADNs());

        String change = domains().requestDomain(1, "corp.example.eu", "server", true, change());
        // "jane" with example.eu is not among the offered addresses, so it is refused with "not
        // offered".
        Exception notOffered = assertThrows(Exception.class, () -> domains().setValidationParameter(1,
            "corp.example.eu", "server", "4-Constructed-Mail", "jane", "example.eu", change));
        assertTrue(notOffered.getMessage().contains("not offered"), notOffered.getMessage());
        String chosen = domains().setValidationParameter(1, "corp.example.eu", "server", "4-Constructed-Mail",
            "hostmaster", "example.eu", change);
        // sendChallengeEMail takes the token returned by setValidationParameter, not the one from
        // requestDomain.
        QUAVAROTypesSendChallengeEMailResult sent = domains().sendChallengeEMail(1, "corp.example.eu", "server", chosen);
        assertEquals(change(), sent.getChange());
        // The CA writes sent mail to the file `ca.outbox`, where the recipient header is checked.
        assertTrue(Files.readString(ca.outbox.toPath()).contains("To: hostmaster@example.eu"));
        QUAVAROTypesExtendedDomain shown = listed("corp.example.eu");
        assertEquals("hostmaster@example.eu", shown.getChallengeMailAddress());
        assertEquals(sent.getLastChallengeEMailSent(), shown.getLastChallengeMailSent());
    }

    @Test
    void findsCertificatesForADomainByStatus() throws Exception {
        BigInteger valid = certify("mail.example.de", "DNS:smtp.example.de");
        BigInteger revoked = certify("www.example.de");
        ca.revoke(revoked);
        assertEquals(List.of(valid), serials(domains().getCertificatesForDomain(1, "example.de", "server", "VALID")));
        assertEquals(List.of(revoked), serials(domains().getCertificatesForDomain(1, "example.de", "server", "REVOKED")));
        // "*" matches any status, giving both certificates.
        assertEquals(List.of(valid, revoked), serials(domains().getCertificatesForDomain(1, "example.de", "server", "*")));
    }

    @Test
    void sharesDomainsWithAnotherRA() throws Exception {
        QUAVAROTypesDomainACL acl = new QUAVAROTypesDomainACL();
        acl.setRaID(2);
        acl.setAllowed(new String[]{"example.org"});
        // The ACL lets RA 2 use RA 1's domain example.org; after it is set, listDomains shows an
        // ACL for RA 2 but none for RA 1.
        assertTrue(domains().setACL(acl));
        assertArrayEquals(new String[]{"example.org"}, domains().getACLs()[0].getAllowed());
        assertEquals(2, domains().listDomains(2).getACL().getRaID());
        assertNull(domains().listDomains(1).getACL());

        // An empty allowed list removes the ACL altogether, rather than keeping an empty one.
        acl.setAllowed(new String[0]);
        assertTrue(domains().setACL(acl));
        assertEquals(0, domains().getACLs().length);
        assertNull(domains().listDomains(2).getACL());
    }
}

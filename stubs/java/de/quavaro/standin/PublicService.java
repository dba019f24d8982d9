package de.quavaro.standin;

import de.quavaro.soap.QUAVAROTypesCAInfo;
import de.quavaro.soap.QUAVAROTypesRequestInfo;
import de.quavaro.soap.QUAVAROTypesRequestParameters;
import de.quavaro.soap.QUAVAROTypesValidDomain;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Stand-in for the CA server's Public service (no client certificate needed): it is no real CA.
 * Each method answers the operation of its name; a refusal is thrown and becomes a SOAP Fault.
 */
public class PublicService {

    private final StandInCA ca;

    public PublicService(StandInCA ca) {
        this.ca = ca;
    }

    /**
     * Checks the PKCS#10, role and alternative names, and stores the request as NEW.
     */
    public Integer newRequest(StandInCA.Call call) throws Exception {
        int raId = raId(call);
        PKCS10CertificationRequest pkcs10 = StandInCA.parsePKCS10(call.string("PKCS10"));
        String role = call.string("Role");
        String[] altNames = StandInCA.checkRoleAndAltNames(role, (String[]) call.get("AltNames"));
        StandInCA.Request request = new StandInCA.Request();
        request.serial = ca.nextSerial();
        request.raId = raId;
        request.pin = call.string("Pin");
        request.pkcs10 = pkcs10;
        request.pkcs10Text = call.string("PKCS10");
        request.subject = pkcs10.getSubject().toString();
        request.altNames = altNames;
        request.role = role;
        request.addName = call.string("AddName");
        request.addEMail = call.string("AddEMail");
        request.addOrgUnit = call.string("AddOrgUnit");
        request.publish = (Boolean) call.get("Publish");
        ca.requests.add(request);
        return request.serial;
    }

    /**
     * Asks for the revocation of a VALID certificate, with the PIN of its request.
     */
    public Integer newRevocationRequest(StandInCA.Call call) throws Exception {
        int raId = raId(call);
        StandInCA.Issued entry = ca.issued.get(call.big("Serial"));
        if (entry == null || !"VALID".equals(entry.status) || entry.raId != raId) {
            throw new IllegalArgumentException("No valid certificate with serial " + call.big("Serial"));
        }
        if (entry.request == null || !entry.request.pin.equals(call.string("Pin"))) {
            throw new IllegalArgumentException("Wrong PIN");
        }
        return ca.newRevocation(entry, call.string("Reason"));
    }

    public byte[] getRequestPrintout(StandInCA.Call call) throws Exception {
        return ca.printout(request(call), call.string("Format"));
    }

    public QUAVAROTypesRequestInfo getRequestInfo(StandInCA.Call call) throws Exception {
        return ca.requestInfo(request(call), new QUAVAROTypesRequestInfo(), new QUAVAROTypesRequestParameters());
    }

    /**
     * @return the PEM of the issued certificate, "" while none is
     */
    public String getCertificateByRequestSerial(StandInCA.Call call) throws Exception {
        StandInCA.Issued entry = ca.certificateOf(request(call));
        return entry == null ? "" : StandInCA.pem(entry.cert);
    }

    public QUAVAROTypesCAInfo getCAInfo(StandInCA.Call call) throws Exception {
        raId(call);
        return ca.caInfo(0);
    }

    /**
     * @return the approved, public domains of the RA with that type
     */
    public QUAVAROTypesValidDomain[] getValidDomains(StandInCA.Call call) {
        int raId = raId(call);
        List<QUAVAROTypesValidDomain> result = new ArrayList<>();
        for (StandInCA.Domain domain : ca.domains) {
            if (domain.raId == raId && domain.approved && !domain.secret && domain.type.equals(call.string("Type"))) {
                QUAVAROTypesValidDomain valid = new QUAVAROTypesValidDomain();
                valid.setName(domain.name);
                valid.setType(domain.type);
                result.add(valid);
            }
        }
        return result.toArray(new QUAVAROTypesValidDomain[0]);
    }

    private int raId(StandInCA.Call call) {
        int raId = call.integer("RaID");
        if (!StandInCA.RAS.containsKey(raId)) {
            throw new IllegalArgumentException("Unknown RaID " + raId);
        }
        return raId;
    }

    /**
     * @return the request of the RaID and Serial, if the Pin is its PIN
     */
    private StandInCA.Request request(StandInCA.Call call) {
        StandInCA.Request request = ca.request(call.integer("Serial"));
        if (request.raId != raId(call) || request.pin == null || !request.pin.equals(call.string("Pin"))) {
            throw new IllegalArgumentException("Wrong PIN or RaID for request " + request.serial);
        }
        return request;
    }
}

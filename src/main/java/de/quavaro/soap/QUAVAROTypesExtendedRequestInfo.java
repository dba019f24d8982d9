/*
 * Extends request info with the signer's certificate serial and CN, and narrows getParameters to
 * the extended parameter type.
 */
package de.quavaro.soap;

import java.math.BigInteger;

public class QUAVAROTypesExtendedRequestInfo extends QUAVAROTypesRequestInfo {

    private BigInteger SignerCertificateSerial;
    private String SignerCN;
    private QUAVAROTypesExtendedRequestParameters Parameters;

    public BigInteger getSignerCertificateSerial() {
        return SignerCertificateSerial;
    }

    public void setSignerCertificateSerial(BigInteger SignerCertificateSerial) {
        this.SignerCertificateSerial = SignerCertificateSerial;
    }

    public String getSignerCN() {
        return SignerCN;
    }

    public void setSignerCN(String SignerCN) {
        this.SignerCN = SignerCN;
    }

    /**
     * Returns this class's own Parameters field; the inherited setParameters writes the parent's
     * private field instead, not this one.
     */
    @Override
    public QUAVAROTypesExtendedRequestParameters getParameters() {
        return Parameters;
    }
}

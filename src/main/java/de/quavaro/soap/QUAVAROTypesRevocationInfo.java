/*
 * Revocation record adding the revoked certificate's serial, an RaID and revocation parameters to
 * the shared base, which supplies status, dates and their parsing.
 */
package de.quavaro.soap;

import java.math.BigInteger;

public class QUAVAROTypesRevocationInfo extends QUAVAROTypesReqRevInfo {

    /**
     * A BigInteger, whereas the inherited Serial is an int.
     */
    private BigInteger CertificateSerial;
    private int RaID;
    private QUAVAROTypesRevocationParameters Parameters;

    public BigInteger getCertificateSerial() {
        return CertificateSerial;
    }

    public void setCertificateSerial(BigInteger value) {
        CertificateSerial = value;
    }

    public int getRaID() {
        return RaID;
    }

    public void setRaID(int value) {
        RaID = value;
    }

    public QUAVAROTypesRevocationParameters getParameters() {
        return Parameters;
    }

    public void setParameters(QUAVAROTypesRevocationParameters value) {
        Parameters = value;
    }
}

/*
 * Request record that adds the public key, its algorithm, digest and length, the signature
 * algorithm, the serials sharing the same DN, the request parameters and a publish flag to the
 * shared request and revocation base. Date parsing and init come from the base. This class adds
 * only plain accessors with no validation.
 */
package de.quavaro.soap;

import java.math.BigInteger;

public class QUAVAROTypesRequestInfo extends QUAVAROTypesReqRevInfo {

    /**
     * Stored and returned by reference; the setter makes no copy.
     */
    private BigInteger[] SameDNSerials;
    private QUAVAROTypesRequestParameters Parameters;
    private String PublicKey;
    private String PublicKeyAlgorithm;
    private String PublicKeyDigest;
    private int PublicKeyLength;
    private boolean Publish;
    private String SignatureAlgorithm;

    public BigInteger[] getSameDNSerials() {
        return SameDNSerials;
    }

    public void setSameDNSerials(BigInteger[] value) {
        SameDNSerials = value;
    }

    /**
     * The extended request info overrides this with a narrower type and its own field, so read
     * parameters through this getter rather than assuming the value passed to setParameters.
     */
    public QUAVAROTypesRequestParameters getParameters() {
        return Parameters;
    }

    public void setParameters(QUAVAROTypesRequestParameters value) {
        Parameters = value;
    }

    public String getPublicKey() {
        return PublicKey;
    }

    public void setPublicKey(String value) {
        PublicKey = value;
    }

    public String getPublicKeyAlgorithm() {
        return PublicKeyAlgorithm;
    }

    public void setPublicKeyAlgorithm(String value) {
        PublicKeyAlgorithm = value;
    }

    public String getPublicKeyDigest() {
        return PublicKeyDigest;
    }

    public void setPublicKeyDigest(String value) {
        PublicKeyDigest = value;
    }

    public int getPublicKeyLength() {
        return PublicKeyLength;
    }

    public void setPublicKeyLength(int value) {
        PublicKeyLength = value;
    }

    /**
     * Boolean getter uses the get prefix here, while the RequestData publish flag uses is.
     */
    public boolean getPublish() {
        return Publish;
    }

    public void setPublish(boolean value) {
        Publish = value;
    }

    public String getSignatureAlgorithm() {
        return SignatureAlgorithm;
    }

    public void setSignatureAlgorithm(String value) {
        SignatureAlgorithm = value;
    }
}

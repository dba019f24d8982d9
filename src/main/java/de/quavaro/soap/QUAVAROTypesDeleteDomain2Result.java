/*
 * Carries the deleteDomain2 reply: a Change string and an array of short certificate infos.
 */
package de.quavaro.soap;

public class QUAVAROTypesDeleteDomain2Result {

    /**
     * These fields have no access modifier, so code in this package can reach them without the
     * accessors.
     */
    String Change;
    QUAVAROTypesShortCertInfo[] CertInfos;

    public String getChange() {
        return Change;
    }

    public void setChange(String Change) {
        this.Change = Change;
    }

    public QUAVAROTypesShortCertInfo[] getCertInfos() {
        return CertInfos;
    }

    public void setCertInfos(QUAVAROTypesShortCertInfo[] CertInfos) {
        this.CertInfos = CertInfos;
    }
}

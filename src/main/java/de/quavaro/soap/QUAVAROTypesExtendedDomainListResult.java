/*
 * Result wrapper whose getResult narrows the inherited return type to an array of extended domain
 * entries.
 */
package de.quavaro.soap;

public class QUAVAROTypesExtendedDomainListResult extends QUAVAROTypesDomainListResult {

    private QUAVAROTypesExtendedDomain[] Result;

    @Override
    public QUAVAROTypesExtendedDomain[] getResult() {
        return Result;
    }

    public void setResult(QUAVAROTypesExtendedDomain[] Result) {
        this.Result = Result;
    }
}

/*
 * Carries the reply of the getCAInfo requests as four plain properties with no checks; the array
 * setters store the given array itself, so later changes to it show through the getters.
 */
package de.quavaro.soap;

public class QUAVAROTypesCAInfo {

    /**
     * An int, so it reads 0 until it is set.
     */
    private int RALoginID;
    private QUAVAROTypesRAInfo[] RAInfos;
    private String[] CAChain;
    private String[] Roles;

    public int getRALoginID() {
        return RALoginID;
    }

    public void setRALoginID(int value) {
        this.RALoginID = value;
    }

    public QUAVAROTypesRAInfo[] getRAInfos() {
        return RAInfos;
    }

    public void setRAInfos(QUAVAROTypesRAInfo[] value) {
        this.RAInfos = value;
    }

    public String[] getCAChain() {
        return CAChain;
    }

    public void setCAChain(String[] value) {
        this.CAChain = value;
    }

    public String[] getRoles() {
        return Roles;
    }

    public void setRoles(String[] value) {
        this.Roles = value;
    }
}

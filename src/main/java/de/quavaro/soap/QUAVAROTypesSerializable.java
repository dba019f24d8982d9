/*
 * Contract for types that rebuild derived transient state from their raw fields through init.
 */
package de.quavaro.soap;

public interface QUAVAROTypesSerializable {

    public void init();
}

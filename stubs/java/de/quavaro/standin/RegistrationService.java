package de.quavaro.standin;

/**
 * Stand-in for the CA server's Registration service: it is no real CA. Each method answers the
 * operation of its name for the logged-in RA; a refusal is thrown and becomes a SOAP Fault.
 */
public class RegistrationService {

    private final StandInCA ca;

    public RegistrationService(StandInCA ca) {
        this.ca = ca;
    }

    public de.quavaro.soap.QUAVAROTypesCAInfo getCAInfo(StandInCA.Call call) throws Exception {
        return ca.caInfo(call.ra);
    }
}

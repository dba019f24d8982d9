package de.quavaro.standin;

/**
 * Stand-in for the CA server's Domains service: it is no real CA. Each method answers the
 * operation of its name for the logged-in RA; a refusal is thrown and becomes a SOAP Fault.
 */
public class DomainsService {

    private final StandInCA ca;

    public DomainsService(StandInCA ca) {
        this.ca = ca;
    }
}

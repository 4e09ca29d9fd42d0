package de.zalrono.ums.service.usg.usginterface.utils;

/**
 * Class to hold MAC and IP pairs
 */
public class MacIPPair {

    private String mac;
    private String IP;

    /**
     * There are no setters, so both values stay exactly as given here, with no format checks.
     */
    public MacIPPair(String mac, String IP) {
        super();
        this.mac = mac;
        this.IP = IP;
    }

    public String getMac() {
        return mac;
    }

    public String getIP() {
        return IP;
    }
}

/*
 * Holds a MAC string and an IP string, both set once in the constructor. Only getters are exposed
 * afterwards.
 */
package de.zalrono.ums.service.usg.usginterface.utils;

/**
 * Class to hold MAC and IP pairs
 */
public class MacIPPair {

    private String mac;
    private String ip;

    public MacIPPair(String mac, String ip) {
        super();
        this.mac = mac;
        this.ip = ip;
    }

    public String getMac() {
        return mac;
    }

    public String getIP() {
        return ip;
    }
}

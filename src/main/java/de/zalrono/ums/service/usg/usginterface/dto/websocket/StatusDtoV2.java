/*
 * Extends StatusDtoV1 with two connection flags, the user upload flag, a connection limit and the
 * expired client certificate flag. The two full constructors differ only in whether they set the
 * limit, and both pass process id, stats and configuration to the parent.
 */
package de.zalrono.ums.service.usg.usginterface.dto.websocket;

/**
 * Extended model using new fields; a subclass of StatusDtoV1.
 */
public class StatusDtoV2 extends StatusDtoV1 {

    private boolean apnsConnected;
    private boolean ws1Connected;
    private boolean uploadUsersViaRestActive;
    /**
     * Defaults to -1, which stays in place for the seven-argument and no-argument constructors;
     * for example StatusDtoV2(p, s, c, true, false, true, false) reports getLimitMaxConnections()
     * as -1, while the eight-argument form stores whatever limit it gets.
     */
    private int limitMaxConnections = -1;
    private boolean acceptExpiredClientCertificate;

    public StatusDtoV2(String processId, USGStats stats, USGConfiguration usgConfiguration, boolean apnsConnected, boolean ws1Connected, boolean uploadUsersViaRestActive, int limitMaxConnections, boolean acceptExpiredClientCertificate) {
        super(processId, stats, usgConfiguration);
        this.apnsConnected = apnsConnected;
        this.ws1Connected = ws1Connected;
        this.uploadUsersViaRestActive = uploadUsersViaRestActive;
        this.limitMaxConnections = limitMaxConnections;
        this.acceptExpiredClientCertificate = acceptExpiredClientCertificate;
    }

    public StatusDtoV2(String processId, USGStats stats, USGConfiguration usgConfiguration, boolean apnsConnected, boolean ws1Connected, boolean uploadUsersViaRestActive, boolean acceptExpiredClientCertificate) {
        super(processId, stats, usgConfiguration);
        this.apnsConnected = apnsConnected;
        this.ws1Connected = ws1Connected;
        this.uploadUsersViaRestActive = uploadUsersViaRestActive;
        this.acceptExpiredClientCertificate = acceptExpiredClientCertificate;
    }

    public StatusDtoV2() {
    }

    public boolean isApnsConnected() {
        return apnsConnected;
    }

    public boolean isWS1Connected() {
        return ws1Connected;
    }

    public boolean isUploadUsersViaRestActive() {
        return uploadUsersViaRestActive;
    }

    public int getLimitMaxConnections() {
        return limitMaxConnections;
    }

    public boolean isAcceptExpiredClientCertificate() {
        return acceptExpiredClientCertificate;
    }
}

package de.zalrono.ums.service.usg.usginterface.dto.websocket;

/**
 * De: START-UMS sendet vor dem PortForwarding Request über den verfügbaren USG dem ICG die Daten zum
 * Verschlüsselten JSON. Diese Datenobekt beinhaltet Routingdaten, sowie das für das PortForwarding genutzte
 * Protokoll und das zuvor von den Raumpi abgefragte Token.
 */
public class InitPortForwardingDto {
    private String jobid;
    private String protocol;
    private String token;

    /**
     * jobid is always "0" on construction, and nothing here changes it.
     */
    public InitPortForwardingDto(String protocol, String token) {
        this.protocol = protocol;
        this.token = token;
        this.jobid = "0";
    }

    /**
     * Copies protocol and token only; unitId and jobid of the REST DTO are dropped. A null
     * argument throws NullPointerException.
     */
    public InitPortForwardingDto(InitPortForwardingRestDto initPortForwardingRestDto) {
        this(initPortForwardingRestDto.getProtocol(), initPortForwardingRestDto.getToken());
    }

    public String getJobid() {
        return jobid;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getToken() {
        return token;
    }
}

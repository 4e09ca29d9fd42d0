/*
 * REST request body for port forwarding: Jackson builds it through the annotated constructor, and
 * InitPortForwardingDto copies protocol and token from it while unitId stays here.
 */
package de.zalrono.ums.service.usg.usginterface.dto.websocket;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * FOR REST ENDPOINT ONLY
 * Adds the unitId to the standard DTO
 */
public class InitPortForwardingRestDto {
    private String jobid;
    private String protocol;
    private String token;

    private String unitId;

    /**
     * Maps the JSON keys protocol, token and unitId to the parameters; jobid is not read from
     * input and is always "0".
     */
    @JsonCreator
    public InitPortForwardingRestDto(@JsonProperty("protocol") String protocol, @JsonProperty("token") String token,
                                     @JsonProperty("unitId") String unitId) {
        this.protocol = protocol;
        this.token = token;
        this.unitId = unitId;
        this.jobid = "0";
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

    public String getUnitId() {
        return unitId;
    }
}

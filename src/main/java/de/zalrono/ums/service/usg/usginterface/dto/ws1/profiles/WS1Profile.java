package de.zalrono.ums.service.usg.usginterface.dto.ws1.profiles;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
public class WS1Profile {
    /**
     * Profile name
     */
    @JsonProperty("name")
    private String name;

    /**
     * Profile UUID
     */
    @JsonProperty("uuid")
    private String uuid;

    /**
     * Unique key of the profile
     */
    @JsonProperty("unique_key")
    private String uniqueKey;

    /**
     * Version of this profile
     */
    @JsonProperty("version")
    private int version;

    /**
     * Configuration type
     */
    @JsonProperty("configuration_type")
    private String configurationType;

    /**
     * Payloads of the profile
     */
    @JsonProperty("payloads")
    private List<WS1ParameterPayload> payloads;
}

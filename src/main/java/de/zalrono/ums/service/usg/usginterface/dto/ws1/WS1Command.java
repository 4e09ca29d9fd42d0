/*
 * Jackson-mapped command record holding its type, identifiers, category, free-form string
 * properties and a token, with Lombok-generated accessors.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

import lombok.Data;

@Data
public class WS1Command {

    @JsonProperty(value = "command_type")
    private WS1CommandType commandType;

    @JsonProperty(value = "command_uuid")
    private String commandUUID;

    @JsonProperty(value = "resource_uuid")
    private String resourceUuid;

    @JsonProperty(value = "device_uuid")
    private String deviceUuid;

    /**
     * The JSON key is spelled command_categorie, and the field name differs, so only this
     * annotation decides the mapping.
     */
    @JsonProperty(value = "command_categorie")
    private String category;

    @JsonProperty(value = "properties")
    private HashMap<String, String> properties;

    @JsonProperty(value = "token")
    private String token;
}

/*
 * Jackson binds each snake_case key named in @JsonProperty onto its field. Lombok supplies the
 * accessors, equals, hashCode, toString and the empty constructor.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One pending action of a device, as WS1 lists it.
 */
@Data
@NoArgsConstructor
public class WS1Action {

    @JsonProperty("uuid")
    private String uuid;

    @JsonProperty("resource_uuid")
    private String resourceUuid;

    @JsonProperty("action_category")
    private WS1ActionCategory actionCategory;

    @JsonProperty("action")
    private WS1ActionType action;

    @JsonProperty("context")
    private WS1ActionContext context;

    @JsonProperty("resource_type")
    private WS1ActionResourceType resourceType;

    /**
     * A HashMap keeps no key order, and every property value must bind as a string.
     */
    @JsonProperty("properties")
    private HashMap<String, String> properties;
}

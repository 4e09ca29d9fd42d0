/*
 * Jackson-mapped holder that pairs one action identifier with its status, with Lombok-generated
 * accessors, equals, hashCode and toString.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import lombok.Data;

/**
 * Jackson applies this root name only when the mapper has root wrapping or unwrapping enabled.
 */
@JsonRootName(value = "request_item")
@Data
public class WS1ActionStatusResponseRequestItem {

    @JsonProperty("action_uuid")
    private String actionUuid;

    @JsonProperty("action_status")
    private WS1ActionStatus actionStatus;

}

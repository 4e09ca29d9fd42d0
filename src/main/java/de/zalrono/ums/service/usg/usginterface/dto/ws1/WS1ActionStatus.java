/*
 * Binds a JSON object with the root name action_status, pairing an action's UUID with its status.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@JsonRootName(value = "action_status")
public class WS1ActionStatus {

    @JsonProperty("action_uuid")
    private String actionUuid;

    /**
     * The JSON value is read into the WS1ActionStatusType enum.
     */
    @JsonProperty("action_status")
    private WS1ActionStatusType actionStatus;

}

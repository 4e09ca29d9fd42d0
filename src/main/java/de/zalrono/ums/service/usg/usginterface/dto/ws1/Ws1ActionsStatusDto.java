/*
 * Jackson-mapped wrapper that holds an array of action statuses read from the actions_status key,
 * with Lombok constructors.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class Ws1ActionsStatusDto {
    @JsonProperty("actions_status")
    private WS1ActionStatus[] actionsStatus;

}

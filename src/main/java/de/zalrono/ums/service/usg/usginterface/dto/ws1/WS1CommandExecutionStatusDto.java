/*
 * Binds one command-execution status record; the three snake_case keys map onto fields through
 * @JsonProperty, and Lombok supplies the accessors and the empty constructor.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The execution state of a WS1 command on a device; uuid is the device uuid.
 */
@Data
@NoArgsConstructor
public class WS1CommandExecutionStatusDto {

    @JsonProperty("uuid")
    private String uuid;

    @JsonProperty("command_uuid")
    private String commandUUID;

    @JsonProperty("status")
    private WS1CommandExecutionStatusType status;
}

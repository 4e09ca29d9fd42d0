/*
 * Binds one entry of the faults array in WS1ActionStatusResponseDto, pairing the request item it
 * concerns with a message.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonRootName(value = "faults")
public class WS1ActionStatusResponseFaults {

    /**
     * The nested request_item object is bound through its own DTO type.
     */
    @JsonProperty("request_item")
    private WS1ActionStatusResponseRequestItem ws1ActionStatusResponseRequestItem;

    @JsonProperty("message")
    private String message;

}

/*
 * Jackson-mapped holder for an array of actions plus a token, with Lombok no-arg and all-args
 * constructors.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class WS1ActionsDto {

    /**
     * When the actions key is absent from the JSON, this field stays null rather than empty.
     */
    @JsonProperty("actions")
    private WS1Action[] actions;

    @JsonProperty("token")
    private String token;
}

/*
 * Pairs a device UUID with a nested profile request so that one JSON body holds deviceUuid and
 * requestDto. These outer keys are camelCase, unlike the nested request's snake_case keys.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1.profiles;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class WS1UuidAndProfileRequestDto {
    /**
     * Device UUID
     */
    @JsonProperty("deviceUuid")
    private String deviceUuid;

    /**
     * WS1 profile request
     */
    @JsonProperty("requestDto")
    private WS1ProfileRequestDto requestDto;
}

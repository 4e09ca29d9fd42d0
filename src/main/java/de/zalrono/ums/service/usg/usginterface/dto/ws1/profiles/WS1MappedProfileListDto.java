/*
 * Wraps a list of mapped profiles so that Jackson reads and writes it under the JSON key
 * ws1Profiles instead of the field name.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1.profiles;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class WS1MappedProfileListDto {
    /**
     * Mapped WS1 profiles
     */
    @JsonProperty("ws1Profiles")
    private List<WS1MappedProfileDto> mappedWS1Profiles;
}

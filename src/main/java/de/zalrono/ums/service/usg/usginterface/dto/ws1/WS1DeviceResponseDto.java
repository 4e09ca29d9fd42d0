/*
 * Jackson-mapped pair of device identifiers, udid and uuid, with Lombok constructors and
 * accessors.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class WS1DeviceResponseDto {

    /**
     * These fields have no access modifier, so they are package-private; Lombok still generates
     * public accessors for them.
     */
    @JsonProperty(value = "udid")
    String udid;

    @JsonProperty(value = "uuid")
    String uuid;

}

/*
 * Carries the outcome of a configuration test as a boolean result plus an error code, with
 * Lombok-generated accessors.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1;

import de.zalrono.ums.service.usg.usginterface.constants.WS1LogonErrorCodes;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class WS1ConfigurationTestStatusDto {
    private boolean result;
    /**
     * A reference type, so it stays null until set.
     */
    private WS1LogonErrorCodes errorCode;
}

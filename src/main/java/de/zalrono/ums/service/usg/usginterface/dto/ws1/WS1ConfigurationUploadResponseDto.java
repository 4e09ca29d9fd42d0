/*
 * Reports, as one boolean, whether an uploaded configuration ended up connected.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1;

import lombok.Data;

@Data
public class WS1ConfigurationUploadResponseDto {
    private boolean connected;
}

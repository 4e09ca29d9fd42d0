/*
 * Request body for a heartbeat that names one device by its udid; Lombok adds both constructors
 * and accessors.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class WS1HeartBeatRequestDto {

    private String udid;
}

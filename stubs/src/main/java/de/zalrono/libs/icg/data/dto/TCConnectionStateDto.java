/*
 * Stand-in for the maker's ICG data library (de.zalrono.libs.icg.data), which no public registry
 * serves: only the members that this program calls.
 */
package de.zalrono.libs.icg.data.dto;

import de.zalrono.ums.unifiedprotocol.data.dto.ConnectedViaReverseProxyInfo;
import java.time.LocalDateTime;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The connection state of one device (unit), sent to the UMS. */
@Data
@NoArgsConstructor
public class TCConnectionStateDto {

    private String unitId;
    private ConnectionState currentState;
    private LocalDateTime stateUpdateTime;
    private ConnectedViaReverseProxyInfo connectedViaReverseProxyInfo;
}

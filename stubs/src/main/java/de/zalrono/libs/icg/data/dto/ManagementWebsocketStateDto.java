/*
 * Stand-in for the maker's ICG data library (de.zalrono.libs.icg.data), which no public registry
 * serves: only the members that this program calls.
 */
package de.zalrono.libs.icg.data.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The connection states of one UMS process: STOMP (os11) and management websocket (os12). */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ManagementWebsocketStateDto {

    private String processId;
    private ManagementWsConnectionState os11State;
    private ManagementWsConnectionState os12State;
}

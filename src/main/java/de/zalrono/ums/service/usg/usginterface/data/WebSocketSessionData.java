/*
 * Tracks one live WebSocket session with its id, remote IP and user, the time of the last pong and
 * whether an initial ping is to be sent.
 */
package de.zalrono.ums.service.usg.usginterface.data;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.springframework.web.socket.WebSocketSession;

@Data
@AllArgsConstructor
public class WebSocketSessionData {

    private String id;
    private LocalDateTime lastPong;
    private WebSocketSession websocketSession;
    private boolean sendInitialPing;
    private String remoteIP;
    private String remoteUser;
}

/*
 * Reads the commandId from the request path during the WebSocket handshake and stores it in the
 * handshake attributes, where the port forwarding handlers read it under
 * RestUriConstants.COMMAND_ID_ATTRIBUTE; a request with an empty commandId is refused.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.server;

import java.util.Map;

import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;

public class PortforwardingInterceptor implements HandshakeInterceptor {

    /**
     * The replace call below removes every occurrence of this marker from the rest of the path,
     * not only the first.
     */
    private static final String PORTFWD_PART = "portforwarding/";

    @Override
    public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler wsHandler, Map<String, Object> attributes) {

        String path = request.getURI().getPath();
        int startIndex = path.indexOf(PORTFWD_PART);
        // Everything after "portforwarding/" becomes the commandId, e.g. "/ws/portforwarding/abc"
        // gives "abc"; "/ws/portforwarding/" gives "" and the handshake is refused.
        String commandId = path.substring(startIndex).replace(PORTFWD_PART, "");

        if (!commandId.isEmpty()) {
            // Spring copies this attributes map into the WebSocketSession's attributes once the
            // handshake succeeds.
            attributes.put(RestUriConstants.COMMAND_ID_ATTRIBUTE, commandId);
            return true;
        }
        return false;
    }

    @Override
    public void afterHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler wsHandler, Exception exception) {
        // Nothing to do
    }
}

/*
 * During the WebSocket handshake on the portforwarding endpoints, this adds an idle-timeout
 * response header with the configured value and never blocks the handshake.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.server;

import de.zalrono.ums.service.deviceconnector.deviceinterface.config.IServerSocketConfig;

import java.util.Map;

import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;

@Component
public class UnifiedProtocolHeaderInterceptor implements HandshakeInterceptor {

    private final IServerSocketConfig serverSocketConfig;

    public UnifiedProtocolHeaderInterceptor(IServerSocketConfig serverSocketConfig) {
        this.serverSocketConfig = serverSocketConfig;
    }

    @Override
    public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler wsHandler, Map<String, Object> attributes) throws Exception {
        // This is the raw integer that the container setup reads as seconds, for example 300 is
        // sent as "300".
        response.getHeaders().add("idle-timeout", Integer.toString(serverSocketConfig.getIdleTimeout()));
        // Returning true lets every handshake proceed.
        return true;
    }

    /**
     * Nothing is needed after the handshake.
     */
    @Override
    public void afterHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler wsHandler, Exception exception) {
        // Just the beforeHandshake method is required, so this one can stay empty
    }
}

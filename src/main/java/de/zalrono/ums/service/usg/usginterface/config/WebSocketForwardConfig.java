/*
 * Registers a single WebSocket handler for port-forwarding traffic, so that the endpoint is served
 * alongside the REST controllers.
 */
package de.zalrono.ums.service.usg.usginterface.config;

import de.zalrono.ums.service.usg.usginterface.handler.PortForwardingHandler;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

@Configuration
@EnableWebSocket
public class WebSocketForwardConfig implements WebSocketConfigurer {

    @Override
    public void registerWebSocketHandlers(final WebSocketHandlerRegistry webSocketHandlerRegistry) {
        // The handler instance is created here rather than injected, so one instance serves every
        // connection on "/portforwarding". The origin check accepts any origin.
        webSocketHandlerRegistry.addHandler(new PortForwardingHandler(), "/portforwarding").setAllowedOrigins("*");
    }
}

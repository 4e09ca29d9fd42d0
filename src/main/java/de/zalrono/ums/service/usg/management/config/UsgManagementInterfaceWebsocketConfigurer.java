/*
 * Sets up the management websocket endpoint in Spring. Spring calls registerWebSocketHandlers,
 * which maps the qualified handler bean to /icg/management/ws-connect and puts the client
 * certificate interceptor in front of it. The interceptor therefore runs during each handshake,
 * before the handler sees the session. The bean method separately sets the servlet websocket
 * container's text and binary buffer limits. The constructor supplies both the handler and the
 * interceptor, so they are fixed for the life of this configuration.
 */
package de.zalrono.ums.service.usg.management.config;

import de.zalrono.ums.service.usg.security.interceptor.ClientCertCheckInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.server.standard.ServletServerContainerFactoryBean;

@Configuration
@EnableWebSocket
public class UsgManagementInterfaceWebsocketConfigurer implements WebSocketConfigurer {

    private final WebSocketHandler managementSocketHandler;

    private static final Logger log = LoggerFactory.getLogger(UsgManagementInterfaceWebsocketConfigurer.class);

    private ClientCertCheckInterceptor clientCertCheckInterceptor;

    /**
     * The qualifier selects the handler by the bean name usgManagementInterfaceSocketHandler
     * rather than by the WebSocketHandler type alone.
     */
    @Autowired
    public UsgManagementInterfaceWebsocketConfigurer(@Qualifier("usgManagementInterfaceSocketHandler") WebSocketHandler managementSocketHandler,
                                                     ClientCertCheckInterceptor clientCertCheckInterceptor) {
        this.managementSocketHandler = managementSocketHandler;
        this.clientCertCheckInterceptor = clientCertCheckInterceptor;
    }

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        // The "*" origin setting accepts a handshake from any Origin header, so the added
        // interceptor is the only check this registration applies.
        registry.addHandler(this.managementSocketHandler, "/icg/management/ws-connect")
                .addInterceptors(this.clientCertCheckInterceptor).setAllowedOrigins("*");

        log.info("Started management socket handler with sub path /icg/management/ws-connect");
    }

    /**
     * Publish WebSocketConfig for Management Service
     *
     * @return container -> created Websocket Container
     */
    @Bean
    public ServletServerContainerFactoryBean createManagementWebSocketContainer() {
        log.info("Management Web Socket Container started");
        log.debug("Setting TextMessageBufferSize and BinaryMessageBufferSize to 8192");
        ServletServerContainerFactoryBean container = new ServletServerContainerFactoryBean();
        // The factory bean configures the shared servlet websocket container, so these 8192 limits
        // apply to every endpoint that container serves, not just the management one.
        container.setMaxTextMessageBufferSize(8192);
        container.setMaxBinaryMessageBufferSize(8192);
        return container;
    }
}

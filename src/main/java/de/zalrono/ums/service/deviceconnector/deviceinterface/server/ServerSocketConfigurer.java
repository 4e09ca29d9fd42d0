/*
 * Wires the server's WebSocket endpoints and the container that serves them. Three handler beans
 * are bound to fixed paths from RestUriConstants. The main device path gets no handshake
 * interceptors, while both portforwarding paths run a new PortforwardingInterceptor and then the
 * shared UnifiedProtocolHeaderInterceptor. The idle timeout from IServerSocketConfig is read in
 * seconds here for the container and is also sent by the header interceptor, so clients are told
 * the same value the container enforces.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.server;

import de.zalrono.ums.service.deviceconnector.deviceinterface.config.IServerSocketConfig;

import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.server.standard.ServletServerContainerFactoryBean;

@Slf4j
@Configuration
@EnableWebSocket
public class ServerSocketConfigurer implements WebSocketConfigurer {

	/**
	 * The handlers arrive as plain WebSocketHandler instances, so the qualifier names in the
	 * constructor are the only thing deciding which bean serves which path.
	 */
	private final WebSocketHandler serverSocketHandler;
	private final WebSocketHandler portforwardingDeviceSocketHandler;
	private final WebSocketHandler portforwardingConnectorSocketHandler;
	private final UnifiedProtocolHeaderInterceptor unifiedProtocolHeaderInterceptor;

	private final IServerSocketConfig serverSocketConfig;

	/**
	 * Each qualifier must equal a component name. For example, ServerSocketHandler is registered
	 * as serverSocketHandler and UMSPortforwardingSocketHandler as umsPortforwardingSocketHandler;
	 * a renamed component breaks startup here.
	 */
	@Autowired
	public ServerSocketConfigurer(@Qualifier("serverSocketHandler") WebSocketHandler serverSocketHandler,
			@Qualifier("devicePortforwardingSocketHandler") WebSocketHandler portforwardingDeviceSocketHandler,
			@Qualifier("umsPortforwardingSocketHandler") WebSocketHandler portforwardingConnectorSocketHandler,
			UnifiedProtocolHeaderInterceptor unifiedProtocolHeaderInterceptor, IServerSocketConfig serverSocketConfig) {
		this.serverSocketHandler = serverSocketHandler;
		this.portforwardingDeviceSocketHandler = portforwardingDeviceSocketHandler;
		this.portforwardingConnectorSocketHandler = portforwardingConnectorSocketHandler;
		this.unifiedProtocolHeaderInterceptor = unifiedProtocolHeaderInterceptor;
		this.serverSocketConfig = serverSocketConfig;
	}

	@Override
	public void registerWebSocketHandlers(final WebSocketHandlerRegistry registry) {
		// Devices open their command connection here. Principal handling happens later in
		// ServerSocketHandler, not in a handshake interceptor.
		registry.addHandler(this.serverSocketHandler, RestUriConstants.GET_WS_CONNECT)
				.setAllowedOrigins("*");
		log.info("Web Socket Connector started with path: {}", RestUriConstants.GET_WS_CONNECT);

		// The {commandId} template is what pairs the two portforwarding sides. The device and UMS
		// handlers both key their sessions by the commandId they read from the session attributes.
		registry.addHandler(this.portforwardingDeviceSocketHandler, RestUriConstants.GET_PORTFORWARDING_DEVICE_ENDPOINT)
				.setAllowedOrigins("*").addInterceptors(new PortforwardingInterceptor(),
						unifiedProtocolHeaderInterceptor);
		log.info("Started device portforwarding handler with sub path : {}",
				RestUriConstants.GET_PORTFORWARDING_DEVICE_ENDPOINT);

		// This uses the same interceptor chain as the device endpoint, so both halves of a
		// forwarding pair receive the idle-timeout header.
		registry.addHandler(this.portforwardingConnectorSocketHandler, RestUriConstants.GET_PORTFORWARDING_UMS_ENDPOINT)
				.setAllowedOrigins("*").addInterceptors(new PortforwardingInterceptor(),
						unifiedProtocolHeaderInterceptor);
		log.info("Started UMS portforwarding handler with sub path : {}",
				RestUriConstants.GET_PORTFORWARDING_UMS_ENDPOINT);

	}

	@Bean
	public ServletServerContainerFactoryBean createWebSocketContainer() {
		log.info("Web Socket Container started");
		// The logged buffer size is written out as a literal, so it has to be edited together with
		// the two setters below.
		log.debug("Setting TextMessageBufferSize and BinaryMessageBufferSize to 8192");
		log.debug("Setting MaxSessionIdleTimout to {} seconds", serverSocketConfig.getIdleTimeout());
		final ServletServerContainerFactoryBean container = new ServletServerContainerFactoryBean();
		// Buffer sizes for text and binary messages
		container.setMaxTextMessageBufferSize(8192);
		// Messages larger than these 8192-byte buffers are delivered in parts, which is why
		// ServerSocketHandler accepts partial messages.
		container.setMaxBinaryMessageBufferSize(8192);

		// Set idle timeout
		container.setMaxSessionIdleTimeout(Duration.ofSeconds(serverSocketConfig.getIdleTimeout()).toMillis());
		return container;
	}

}

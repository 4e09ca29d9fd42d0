/*
 * Sets up STOMP over WebSocket: clients connect at /endpoint, where a handshake interceptor
 * applies connection limits. Messages to /app go to application handlers, while /queue and /topic
 * are served by Spring's in-memory broker with heartbeats. Inbound and outbound client channels
 * run on one shared thread pool. One WebSocketSessionMap is shared by the session handler and the
 * ping-pong sub-protocol handler.
 */
package de.zalrono.ums.service.usg.usginterface.config;

import de.zalrono.ums.service.usg.usginterface.constants.DefaultValues;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.USGStats;
import de.zalrono.ums.service.usg.usginterface.handler.PingPongSubProtocolWebSocketHandler;
import de.zalrono.ums.service.usg.usginterface.handler.WebSocketSessionHandler;
import de.zalrono.ums.service.usg.usginterface.interceptor.MaxConnectionsHandshakeInterceptor;
import de.zalrono.ums.service.usg.usginterface.service.MaxConnectionsService;
import de.zalrono.ums.service.usg.usginterface.service.UmsConnectionCheckService;
import de.zalrono.ums.service.usg.usginterface.utils.WebSocketSessionMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.messaging.simp.config.ChannelRegistration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.messaging.support.AbstractSubscribableChannel;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketTransportRegistration;

@Slf4j
@Configuration @EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer
{

	/**
	 * Lazy because the messageBrokerTaskScheduler bean comes from the same broker setup this class
	 * configures; the proxy resolves it only when the broker first uses it.
	 */
	@Autowired @Lazy @Qualifier("messageBrokerTaskScheduler")
	private TaskScheduler taskScheduler;

	@Autowired @Lazy
	private UmsConnectionCheckService umsConnectionCheckService;

	@Autowired @Lazy
	private MaxConnectionsService maxConnectionsService;

	@Autowired @Lazy
	private WebSocketSessionMap webSocketSessionMap;

	@Override
	public void configureClientInboundChannel(ChannelRegistration registration)
	{
		// Both channels call the same bean method, which the configuration proxy turns into one
		// shared pool, so inbound and outbound work compete for the same threads.
		registration.taskExecutor(threadPoolTaskExecutor());
	}

	@Override
	public void configureClientOutboundChannel(ChannelRegistration registration)
	{
		registration.taskExecutor(threadPoolTaskExecutor());
	}

	@Override
	public void configureMessageBroker(MessageBrokerRegistry config)
	{
		// Heartbeats need a task scheduler to send and check them; the pair is the server's send
		// interval followed by the interval it expects from clients.
		config.enableSimpleBroker("/queue", "/topic")
				.setTaskScheduler(this.taskScheduler)
				.setHeartbeatValue(new long[] {DefaultValues.OUTGOING_HEARTBEAT_INTERVAL, DefaultValues.INCOMING_HEARTBEAT_INTERVAL});

		config.setApplicationDestinationPrefixes("/app");
	}

	@Override
	public void configureWebSocketTransport(WebSocketTransportRegistration registration)
	{
		// Both limits are 131072 bytes: the largest inbound STOMP message accepted, and the most
		// outbound data buffered per session.
		registration.setMessageSizeLimit(128 * 1024).setSendBufferSizeLimit(128 * 1024);
	}

	@Override
	public void registerStompEndpoints(StompEndpointRegistry registry)
	{
		// Every origin may open the endpoint; the interceptor runs at each handshake.
		registry.addEndpoint("/endpoint").setAllowedOrigins("*").addInterceptors(maxConnectionsHandshakeInterceptor());

	}

	private MaxConnectionsHandshakeInterceptor maxConnectionsHandshakeInterceptor()
	{
		// The services are lazy proxies here, so the real beans are looked up on the first
		// handshake.
		return new MaxConnectionsHandshakeInterceptor(this.maxConnectionsService, this.umsConnectionCheckService);
	}

	/**
	 * Explicit singleton, the same as the default: the lazy field above resolves to this one
	 * instance, which both handlers below share.
	 */
	@Bean @Scope(value = ConfigurableListableBeanFactory.SCOPE_SINGLETON)
	public WebSocketSessionMap webSocketSessionMap()
	{
		return new WebSocketSessionMap();
	}

	@Bean(name = "usgStats")
	public USGStats usgStats()
	{
		return new USGStats();
	}

	/**
	 * The defaults 120 and 30 apply when the properties are unset.
	 */
	@Bean
	public WebSocketSessionHandler webSocketSessionHandler(@Value("${icg.websocket.pong.timeout:120}") long pongTimeout,
	                                                       @Value("${icg.websocket.ping.send.time:30}") long schedulerPeriod)
	{
		return new WebSocketSessionHandler(this.webSocketSessionMap, pongTimeout, schedulerPeriod);
	}

	@Bean
	public ThreadPoolTaskExecutor threadPoolTaskExecutor()
	{
		return new ThreadPoolTaskExecutor();
	}

	/**
	 * Several beans share the channel type, so each parameter is matched to the broker setup's
	 * channel bean of the same name.
	 */
	@Bean
	public WebSocketHandler subProtocolWebSocketHandler(AbstractSubscribableChannel clientInboundChannel,
	                                                    AbstractSubscribableChannel clientOutboundChannel)
	{
		return new PingPongSubProtocolWebSocketHandler(clientInboundChannel, clientOutboundChannel, this.webSocketSessionMap);
	}

}

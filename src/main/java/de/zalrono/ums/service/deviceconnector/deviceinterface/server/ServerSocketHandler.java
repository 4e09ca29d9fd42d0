/*
 * Serves the devices' main binary WebSocket connection. On connect, it stores the session and the
 * principal-name-to-session-id mapping in WebSocketUtils and marks the device CONNECTED. On close,
 * it removes the collector and the mappings and clears the reverse-proxy cache entry. Unless the
 * close carries the shutdown status, it also marks the device DISCONNECTED and publishes a
 * DeviceDisconnectEvent. Incoming messages may arrive in parts; a per-session
 * ServerSocketMessageCollector gathers them until the last part yields a CommandDto for
 * DeviceConnectorCommandSender, or a PARSEERROR status is sent back.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.zalrono.libs.icg.data.dto.ConnectionState;
import de.zalrono.ums.service.deviceconnector.deviceinterface.service.impl.DeviceConnectedViaReverseProxyInfoCacheService;
import de.zalrono.ums.service.deviceconnector.deviceinterface.service.impl.TCConnectionStateService;
import de.zalrono.ums.service.deviceconnector.deviceinterface.util.WebSocketUtils;
import de.zalrono.ums.unifiedprotocol.data.dto.CommandDto;
import de.zalrono.ums.unifiedprotocol.data.dto.CommandState;
import de.zalrono.ums.unifiedprotocol.data.dto.CommandStatus;

import java.io.IOException;
import java.security.Principal;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.SubProtocolCapable;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.BinaryWebSocketHandler;

@Slf4j
@Component("serverSocketHandler")
public class ServerSocketHandler extends BinaryWebSocketHandler implements SubProtocolCapable {

	@Autowired
	private ObjectMapper mapper;

	@Autowired
	private WebSocketUtils webSocketUtils;

	/**
	 * This map is keyed by WebSocket session id. An entry is created on a session's first message
	 * and dropped on close or when parsing throws.
	 */
	private final ConcurrentHashMap<String, ServerSocketMessageCollector> sessionIdMessageCollectorMapping;

	private final DeviceConnectorCommandSender commandSender;

	private final TCConnectionStateService tcConnectionStateService;

	@Autowired
	private ApplicationEventPublisher applicationEventPublisher;

	@Autowired
	public ServerSocketHandler(DeviceConnectorCommandSender commandSender, TCConnectionStateService tcConnectionStateService) {
		this.sessionIdMessageCollectorMapping = new ConcurrentHashMap<>();

		this.commandSender = commandSender;

		this.tcConnectionStateService = tcConnectionStateService;
	}

	/**
	 * A session without a principal name is only logged. It is neither mapped nor marked
	 * connected, and it is not closed here.
	 */
	@Override
	public void afterConnectionEstablished(final WebSocketSession session) {
		log.debug("Web Socket connection established");
		if (session != null) {
			Principal principal = session.getPrincipal();
			if (principal != null && principal.getName() != null && !principal.getName().isEmpty()) {
				webSocketUtils.addSessionToMapping(session);
				webSocketUtils.setUnitIdSessionIdMapping(principal.getName(), session.getId());
				tcConnectionStateService.updateConnectionState(principal, ConnectionState.CONNECTED);
				log.debug("Connected: Session id: {}, UnitId: {}", session.getId(), principal.getName());
			} else {
				log.error("Session principal was null or name was not valid");
			}
		} else {
			log.error("WebSocketSession was null, could not add the session to mapping");
		}
	}

	@Override
	public void afterConnectionClosed(final WebSocketSession session, final CloseStatus status) {
		log.debug("Web Socket connection will be closed");
		if (session != null) {
			if (session.getId() != null) {
				final Principal principal = session.getPrincipal();
				if(principal != null && principal.getName() != null && !principal.getName().isEmpty()) {
					log.debug("Disconnected: Session id: {}, UnitId: {}", session.getId(), principal.getName());
				}else {
					log.debug("Disconnected: Session id: {} , No principal found", session.getId());
				}
				// The collector is removed first, so any half-collected message of this session is
				// discarded with it.
				sessionIdMessageCollectorMapping.remove(session.getId());
				webSocketUtils.removeSessionFromMapping(session);
				// The principal may be null here; the helper checks for that itself.
				removeUnitIdFromConnectedViaReverseProxyInfoCache(principal);
				// With the shutdown close status (SHUTDOWN_CLOSE_STATUS) neither the
				// connection state is updated nor a disconnect event is published.
				if (!WebSocketUtils.SHUTDOWN_CLOSE_STATUS.equalsCode(status)) {
					tcConnectionStateService.updateConnectionState(session.getPrincipal(), ConnectionState.DISCONNECTED);
					/* Publish disconnect event; a session without principal was never announced */
					if (principal != null) {
						publishDeviceDisconnectEvent(principal.getName());
					}
				}
			} else {
				log.error("Session Id was null, could not remove the session from mapping");
			}
		} else {
			log.error("WebSocketSession was null, could not remove the session from mapping");
		}
	}

	/**
	 * The cache is reached through its static instance rather than injection, and entries are
	 * keyed by principal name.
	 */
	private void removeUnitIdFromConnectedViaReverseProxyInfoCache(Principal principal) {
		if(principal != null && principal.getName() != null) {
			DeviceConnectedViaReverseProxyInfoCacheService.getInstance().removeUnitIdConnectedViaReverseProxy(principal.getName());
		}
	}

	/**
	 * The event's source is this handler and it carries only the unit id, which is the principal
	 * name from the closed session.
	 */
	private void publishDeviceDisconnectEvent(String unitId) {
		DeviceDisconnectEvent  deviceDisconnectEvent = new DeviceDisconnectEvent(this, unitId);
		applicationEventPublisher.publishEvent(deviceDisconnectEvent);
	}

	@Override
	protected void handleBinaryMessage(WebSocketSession session, BinaryMessage message) {
		String sessionId = session.getId();
		if (message.isLast()) {
			log.trace("\nGot last message from session {}", sessionId);
		}
		// putIfAbsent followed by get returns the existing collector whenever one is present, so
		// each session keeps one collector across all parts of a message.
		sessionIdMessageCollectorMapping.putIfAbsent(sessionId, new ServerSocketMessageCollector(mapper));
		ServerSocketMessageCollector collector = sessionIdMessageCollectorMapping.get(sessionId);
		Optional<CommandDto> webSocketCommand = Optional.empty();
		try {
			webSocketCommand = collector.collectAndProcess(message);
		} catch (IOException e) {
			// After this, webSocketCommand stays empty. If this was the last part, the device gets
			// a PARSEERROR status; otherwise the following parts start in a new collector.
			log.error(e.getLocalizedMessage(), e);
			// Drop the collector so the next message starts with a fresh state
			sessionIdMessageCollectorMapping.remove(sessionId);
		}
		// Only the last part can trigger an action. Earlier parts return empty and are simply
		// buffered, for example two partial frames and then a final one give one sendCommand call.
		if (message.isLast() && webSocketCommand.isPresent()) {
			commandSender.sendCommand(session, webSocketCommand.get());
		} else if (message.isLast()) {
			// No command is passed, so this status is not tied to a specific command.
			webSocketUtils.sendStatusMessageToDevice(session,
					null, CommandStatus.FAILED, CommandState.PARSEERROR);
		}
	}

	@Override
	public boolean supportsPartialMessages() {
		// With true, Spring hands over large messages fragment by fragment, and each fragment
		// reports isLast.
		return true;
	}

	@Override
	public List<String> getSubProtocols() {
		// Exactly one sub-protocol is offered during the handshake.
		return Arrays.asList(IgelUnifiedProtocolWebSocketProtocol.IGEL_UNIFIED_PROTOCOL_V1.getProtocolString());
	}
}

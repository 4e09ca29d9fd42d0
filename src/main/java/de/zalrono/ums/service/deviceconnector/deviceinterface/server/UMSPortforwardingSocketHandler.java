package de.zalrono.ums.service.deviceconnector.deviceinterface.server;

import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.BinaryWebSocketHandler;

/**
 * This is the UMS webservice handler, dealing with binary messages received
 * from UMS. These messages are directly forwarded to the corresponding device
 * session.
 */
@Component("umsPortforwardingSocketHandler")
public class UMSPortforwardingSocketHandler extends BinaryWebSocketHandler {

	private static final Logger log = LoggerFactory
			.getLogger(UMSPortforwardingSocketHandler.class);

	private final PortforwardingSessionHelper sessionHelper;

	@Autowired
	public UMSPortforwardingSocketHandler(PortforwardingSessionHelper sessionHelper) {
		this.sessionHelper = sessionHelper;

	}

	@Override
	public void afterConnectionEstablished(final WebSocketSession session) {
		// Register the UMS web socket session with the connected commandId.
		// to forward this session to his counterpart (device session associated with
		// the commandId)
		String commandId = String
				.valueOf(session.getAttributes().get(RestUriConstants.COMMAND_ID_ATTRIBUTE));
		// Completes the future a device session may already be blocked on in
		// findUMSSessionForDevice.
		sessionHelper.registerUMSSession(commandId, session);

		log.debug("Connected to UMS port forwarding session (id = {})", commandId);
	}

	@Override
	protected void handleBinaryMessage(WebSocketSession session, BinaryMessage message) {
		String commandId = String
				.valueOf(session.getAttributes().get(RestUriConstants.COMMAND_ID_ATTRIBUTE));
		log.debug("*****************");
		log.debug("Got new message in UMS port forwarding: {} {}", message, message.getPayload().array());
		
		// Find the corresponding device session
		Optional<WebSocketSession> counterpartSession = sessionHelper
				.findDeviceSessionForUMS(commandId);

		try {
			// both sides have to be there (if not, this session will be closed).
			if (counterpartSession.isPresent() && counterpartSession.get().isOpen()) {
				// forward UMS message to device
				log.debug("Found counterpart Session (device session found)");
				// Each fragment is forwarded as received, without reassembly, since partial
				// messages are supported.
				counterpartSession.get().sendMessage(message);
			} else {
				log.warn("Found no active counterpart session (Device session). Now closing UMS session (id = {})", commandId);
				// Closing here triggers afterConnectionClosed, which also cleans up the device
				// entry.
				session.close();
			}
		} catch (IOException e) {
			log.error("Error while forwarding UMS message to device!", e);
		}

	}

	@Override
	public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
		String commandId = String
				.valueOf(session.getAttributes().get(RestUriConstants.COMMAND_ID_ATTRIBUTE));
		// Delete UMS session, and portforwarding device session.
		sessionHelper.deleteUMSSession(commandId);
		sessionHelper.closeAndDeleteDeviceSession(commandId);
	}

	@Override
	public boolean supportsPartialMessages() {
		return true;
	}
}

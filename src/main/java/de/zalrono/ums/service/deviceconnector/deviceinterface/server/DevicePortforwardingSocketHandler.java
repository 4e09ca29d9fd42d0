/*
 * Handles the device side of a port forwarding tunnel over a binary websocket. On connect it
 * stores a forwarding event under the session's command ID and registers the session with the
 * shared helper. Each binary frame from the device is then relayed to the UMS-side session that
 * the helper finds for that ID. On close, the event and both sessions are removed, with the
 * command ID as the common key.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.server;

import de.zalrono.ums.service.deviceconnector.deviceinterface.service.IPortforwardingEventService;
import de.zalrono.ums.service.deviceconnector.dispatcher.exception.InternalServerErrorException;

import java.io.IOException;
import java.security.Principal;
import java.util.Optional;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.BinaryWebSocketHandler;

@Component("devicePortforwardingSocketHandler")
public class DevicePortforwardingSocketHandler extends BinaryWebSocketHandler {

    private static final Logger log = LoggerFactory.getLogger(DevicePortforwardingSocketHandler.class);
    private final IPortforwardingEventService eventService;
    private final PortforwardingSessionHelper sessionHelper;

    @Autowired
    public DevicePortforwardingSocketHandler(IPortforwardingEventService eventService,
                                             PortforwardingSessionHelper sessionHelper) {
        this.eventService = eventService;
        this.sessionHelper = sessionHelper;
    }

    @Override
    public void afterConnectionEstablished(WebSocketSession session) {

        // String.valueOf turns a missing attribute into the text "null", which is then used as the
        // key like any other ID.
        String commandId = String.valueOf(session.getAttributes().get(RestUriConstants.COMMAND_ID_ATTRIBUTE));
        Optional<Principal> principal = Optional.ofNullable(session.getPrincipal());
        // The principal's name is stored with the event; without a principal nothing is recorded
        // and the connection is closed.
        if (principal.isPresent()) {
            try {
                // The event is stored before the session is registered, so if storing fails the
                // session was never registered and is simply closed.
                eventService.createPortforwardingEvent(commandId, principal.get().getName());
                sessionHelper.registerDeviceSession(commandId, session);
                log.debug("Connected to device port forwarding session (id = {})", commandId);

            } catch (InternalServerErrorException e) {
                log.error(e.getLocalizedMessage());
                log.trace("Portforwarding failed, will close session to device!");
                closeSession(session);
            }
        } else {
            log.error("Could not store port forwarding event, session principal was null!");
            closeSession(session);
        }
    }

    @Override
    protected void handleBinaryMessage(WebSocketSession session, BinaryMessage message) {
        log.debug("**************");
        log.debug("Got new message in DEVICE port forwarding: {}{}", message, message.getPayload().array());

        String commandId = String.valueOf(session.getAttributes().get(RestUriConstants.COMMAND_ID_ATTRIBUTE));
        try {
            // If no open UMS-side session exists, the frame is dropped with a warning and not
            // queued.
            Optional<WebSocketSession> counterpartSession = sessionHelper.findUMSSessionForDevice(commandId);
            if (counterpartSession.isPresent() && counterpartSession.get().isOpen()) {
                log.debug("Found counterpart session (UMS session found)");
                counterpartSession.get().sendMessage(message);
            } else {
                log.warn("Found no counterpart session for device port forwarding");
            }
        } catch (TimeoutException e) {
            log.warn(String.format("Timeout reached while waiting for UMS to open portforwarding session! (id = %s)", commandId));
            closeSession(session);
        } catch (IOException e) {
            log.error("Error while forwarding device message to UMS!", e);
        }
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
        String commandId = String.valueOf(session.getAttributes().get(RestUriConstants.COMMAND_ID_ATTRIBUTE));

        // Cleanup runs on every close, whatever the cause: it removes the stored event and the
        // device session entry, and closes and removes the UMS-side session.
        eventService.deletePortforwardingEvent(commandId);
        sessionHelper.deleteDeviceSession(commandId);
        sessionHelper.closeAndDeleteUMSSession(commandId);
    }

    @Override
    public boolean supportsPartialMessages() {
        // Fragments of a large binary message arrive one by one and are relayed individually
        // instead of being buffered into one message.
        return true;
    }

    private void closeSession(WebSocketSession session) {
        try {
            session.close();
        } catch (IOException e) {
            log.error("Error while closing device port forwarding session", e);
        }
    }
}

package de.zalrono.ums.service.deviceconnector.deviceinterface.util;

import com.fasterxml.jackson.databind.ObjectWriter;

import de.zalrono.ums.log.logger.CommunicationLog;
import de.zalrono.ums.service.deviceconnector.deviceinterface.config.ServiceBaseConfig;
import de.zalrono.ums.unifiedprotocol.data.dto.CommandDto;
import de.zalrono.ums.unifiedprotocol.data.dto.CommandState;
import de.zalrono.ums.unifiedprotocol.data.dto.CommandStatus;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketSession;

@Component
@Scope("singleton")
public class WebSocketUtils {

    private final CommunicationLog communicationLog;
    private final ObjectWriter websocketObjectWriterWithFilter;
    private final ServiceBaseConfig serviceBaseConfig;

    private final Log log = LogFactory.getLog(WebSocketUtils.class);

    /**
     * 4444 lies in the 4000–4999 range that WebSocket reserves for application-defined close
     * codes.
     */
    public static final CloseStatus SHUTDOWN_CLOSE_STATUS = new CloseStatus(4444);

    private final Map<String, WebSocketSession> sessionIdSessionMapping = new ConcurrentHashMap<>();
    private final Map<String, String> unitIdSessionIdMapping = new ConcurrentHashMap<>();

    @Autowired
    public WebSocketUtils(@Qualifier("WebsocketObjectWriterWithFilter") ObjectWriter websocketObjectWriterWithFilter,
        ServiceBaseConfig serviceBaseConfig, CommunicationLog communicationLog) {
        this.websocketObjectWriterWithFilter = websocketObjectWriterWithFilter;
        this.serviceBaseConfig = serviceBaseConfig;
        this.communicationLog = communicationLog;
    }

    /**
     * Send a {@link CommandDto} to the unit with an existing web socket session
     *
     * @param session web socket connection
     * @param message {@link CommandDto}
     */
    public void sendMessageToDevice(WebSocketSession session, CommandDto message) {
        // Logged before serialization, so the command is recorded even if sending fails or the
        // session is closed.
        communicationLog.logCommunication(serviceBaseConfig.getConnectorProcessId(), message);
        try {
            byte[] commandPayload = websocketObjectWriterWithFilter.writeValueAsString(message).getBytes(StandardCharsets.UTF_8);
            byte[] completeByteMessage = commandPayload;
            if (message.getPayload() != null) {
                byte[] payload = message.getPayload();
                // The frame is the UTF-8 JSON text followed directly by the raw payload bytes,
                // with no separator. A 120-byte JSON and a 1000-byte payload give a 1120-byte
                // binary frame.
                completeByteMessage = ByteBuffer.allocate(commandPayload.length + payload.length).put(commandPayload).put(payload).array();
            }

            if (log.isDebugEnabled()) {
                log.debug("\nSending message to device: " + new String(commandPayload));
                if (message.getPayload() != null) {
                    log.trace("With payload: " + new String(message.getPayload()));
                }
            }
            // A null or closed session drops the message with only a debug log, and the caller is
            // not told.
            if (session != null && session.isOpen()) {
                // Serializes sends on the same session, so frames from several threads never
                // interleave on the socket.
                synchronized (session) {
                    session.sendMessage(new BinaryMessage(completeByteMessage));
                }
            } else {
                log.debug("Answer cannot be sent to session. Reason: session has already been closed");
            }
        } catch (IOException e) {
            log.error(String.format("Could not send response: %s, %s", message.getId(), message.getCommand()), e);
        }
    }

    /**
     * Return the set of connected device unit ids
     *
     * @return set of unit ids
     */
    public Set<String> getConnectedUnitIDs() {
        // Returns a copy, so later connects or disconnects do not change the caller's set.
        return new HashSet<>(unitIdSessionIdMapping.keySet());
    }

    /**
     * Return the web socket session for the given unit id
     *
     * @param unitId unit id to get the session for
     * @return optional of {@link WebSocketSession}
     */
    public Optional<WebSocketSession> getWebSocketSessionForUnitID(String unitId) {
        String sessionId = unitIdSessionIdMapping.get(unitId);
        if (sessionId != null) {
            WebSocketSession webSocketSession = sessionIdSessionMapping.get(sessionId);
            // A unit can still map to a session id whose session was already removed. In that case
            // the result is empty.
            if (webSocketSession != null) {
                return Optional.of(webSocketSession);
            }
        }
        return Optional.empty();
    }

    /**
     * Add the given web socket session to the internal mapping
     *
     * @param session session to add to the mapping
     */
    public void addSessionToMapping(WebSocketSession session) {
        // A null or empty id is rejected. A session with an id already present replaces the
        // earlier entry.
        if (session != null && session.getId() != null && session.getId().length() > 0) {
            sessionIdSessionMapping.put(session.getId(), session);
        } else {
            log.error("Could not add session to the mapping because session or session id are now longer " + "available");
        }
    }

    /**
     * Remove a given session from the internal mapping
     *
     * @param session web socket session to remove
     */
    public void removeSessionFromMapping(WebSocketSession session) {
        if (session != null && session.getId() != null && session.getId().length() > 0) {
            String sessionId = session.getId();
            sessionIdSessionMapping.remove(sessionId);
            Set<Map.Entry<String, String>> entries = unitIdSessionIdMapping.entrySet();
            if (entries != null) {
                for (Map.Entry<String, String> entry : entries) {
                    // Only the first unit mapped to this session id is removed. Removing during
                    // iteration is allowed because the map is a ConcurrentHashMap, whose iterator
                    // is weakly consistent.
                    if (entry.getValue().equals(sessionId)) {
                        unitIdSessionIdMapping.remove(entry.getKey());
                        break;
                    }
                }
            }
        } else {
            log.error("Could not remove session from the mapping because session or session id are now longer " + "available");
        }
    }


    /**
     * Add a mapping between unitId and session id
     *
     * @param unitId    unit id to add
     * @param sessionId session id to add
     */
    public void setUnitIdSessionIdMapping(String unitId, String sessionId) {
        // A unit that reconnects replaces its previous session id here. The old session stays in
        // the session map until it is removed.
        unitIdSessionIdMapping.put(unitId, sessionId);
    }

    /**
     * Send a status message to an existing web socket connection
     *
     * @param session         web socket session to send the message to
     * @param receivedCommand {@link CommandDto} for which this status message is
     * @param status          {@link CommandStatus} to send
     * @param state           {@link CommandState} to send
     */
    public void sendStatusMessageToDevice(WebSocketSession session, CommandDto receivedCommand, CommandStatus status, CommandState state) {
        if (receivedCommand != null) {
            // The status reply is built from the received command, then given the new status and
            // state.
            sendMessageToDevice(session, CommandDto.builder().createBasicResponse(receivedCommand).status(status).state(state).build());
        } else {
            log.error("Could not send command to device: commandDto = null " + "(for session: " + session.getId() + " with status = " + status + " and " +
                "state = " + state + ")");
        }
    }

    /**
     * Close all existing web socket connections
     */
    public void closeAllWebsocketSessions() {
        if (this.sessionIdSessionMapping != null) {
            // Works on a snapshot, so sessions added or removed while closing do not affect the
            // loop.
            Collection<WebSocketSession> webSocketSessions = new ArrayList<>();
            webSocketSessions.addAll(this.sessionIdSessionMapping.values());
            log.debug("Found " + webSocketSessions.size() + " sessions");
            // Sessions are closed in parallel, so one slow close does not hold up the rest. An
            // IOException is logged per session, and the other sessions are still closed.
            webSocketSessions.parallelStream().forEach((session) -> {
                if (session != null && session.isOpen()) {
                    log.debug("Trying to close session: " + session.getId());
                    try {
                        session.close(WebSocketUtils.SHUTDOWN_CLOSE_STATUS);
                    } catch (IOException e) {
                        log.warn("Exception while closing websocket session", e);
                    }
                } else {
                    log.debug("websocketSession was not open or did no longer exist");
                }
            });
        }
    }

}

/*
 * Tracks device WebSocket sessions in a WebSocketSessionMap so that a scheduled checker can ping
 * them and drop the ones that go silent. On connect, a session is registered if its authenticated
 * principal has the thin-client authority. Its entry records the current time as its first pong
 * and whether the agent version sent in the handshake is at least the minimum. On the first
 * message from such a device, a single initial ping is sent, and every pong after that refreshes
 * the entry's timestamp. Closing the connection removes the entry, and IO transport errors close a
 * session that is still open. Every override does its own work first and then delegates to the
 * superclass, so sub-protocol handling goes on unchanged.
 */
package de.zalrono.ums.service.usg.usginterface.handler;

import de.zalrono.ums.service.usg.security.authentication.ThinClientAuthority;
import de.zalrono.ums.service.usg.security.authentication.UserDetailsImpl;
import de.zalrono.ums.service.usg.usginterface.data.RmAgentVersion;
import de.zalrono.ums.service.usg.usginterface.data.WebSocketSessionData;
import de.zalrono.ums.service.usg.usginterface.utils.WebSocketSessionMap;

import java.io.EOFException;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.PingMessage;
import org.springframework.web.socket.PongMessage;
import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.messaging.SubProtocolWebSocketHandler;

/**
 * This class represents a Spring SubProtocolWebSocketHandler with WebSocket pings & pongs. Every device sends a pong
 * when it received a ping message from the server. This will update a lastPong variable in a WebSocketSessionMap. It's
 * verified the WebMessage in handleMessage method to ensure that a <code>{@link PongMessage}</code> was received.
 *
 * <p>
 * See {@link WebSocketSessionHandler} for details about ping sending.<br>
 * See {@link WebSocketSessionData}.lastPong for details about pong receiving.
 */
public class PingPongSubProtocolWebSocketHandler extends SubProtocolWebSocketHandler {

    private final Logger logger = LoggerFactory.getLogger(PingPongSubProtocolWebSocketHandler.class);
    /**
     * Entries are keyed by session id and read back with getSession, replaceSession and
     * removeSession.
     */
    private final WebSocketSessionMap webSocketSessionMap;
    /**
     * Handshake header whose first value is parsed as the device's agent version.
     */
    private static final String RMAGENT_VERSION = "igel-rmagent-version";
    /**
     * Lowest agent version that gets ping/pong. The comparison uses isLessOrEqualTo, so a device
     * reporting exactly this version qualifies.
     */
    private final RmAgentVersion minimalRmAgentVersion = new RmAgentVersion(1, 100, 210330);

    /**
     * Super constructor for handling subprotocol web socket messages.
     *
     * @param clientInboundChannel  the inbound {@link MessageChannel}
     * @param clientOutboundChannel the outbound {@code MessageChannel}
     */
    public PingPongSubProtocolWebSocketHandler(final MessageChannel clientInboundChannel,
                                               final SubscribableChannel clientOutboundChannel,
                                               final WebSocketSessionMap webSocketSessionMap) {
        super(clientInboundChannel, clientOutboundChannel);
        this.webSocketSessionMap = webSocketSessionMap;
    }

    @Override
    public void afterConnectionEstablished(@NonNull WebSocketSession session) throws Exception {
        logger.debug("Session with id {} established a connection", session.getId());
        // Seeded as the first pong so that a new device is not counted as timed out before it has
        // ever been pinged.
        var initialPong = LocalDateTime.ofInstant(Instant.ofEpochMilli(System.currentTimeMillis()),
                                                  ZoneId.systemDefault());

        // Only thin-client sessions get a map entry. Any other session is never pinged, timed out
        // or given pong updates.
        if (isDevice(session)) {
            webSocketSessionMap.addSession(session.getId(), new WebSocketSessionData(session.getId(), initialPong,
                                                                                            session,
                                                                                            deviceSupportsWebsocketPingPong(session),
                                                                                            getTcIpFromSession(session),
                                                                                            getUserNameFromSession(session)));
        }

        super.afterConnectionEstablished(session);
    }


    /**
     * Returns false when the header is missing or empty, when its first value is null, or when
     * that value cannot be parsed. The check runs at connect time and again before every
     * initial-ping attempt.
     */
    private boolean deviceSupportsWebsocketPingPong(WebSocketSession session) {
        var rmAgentVersion = session.getHandshakeHeaders().get(RMAGENT_VERSION);

        if (rmAgentVersion != null && !rmAgentVersion.isEmpty()) {
            var version = rmAgentVersion.get(0);
            if (version != null) {
                try {
                    // A NumberFormatException from parsing is caught below and treated as no
                    // support.
                    var deviceVersion = new RmAgentVersion(version);

                    if (minimalRmAgentVersion.isLessOrEqualTo(deviceVersion)) {
                        logger.debug("device {} version supports websocket ping pong", session.getId());
                        return true;
                    }
                } catch (NumberFormatException e) {
                    logger.debug("device {} sent the unreadable version {}", session.getId(), version);
                }
            }
        }
        logger.debug("device {} does not support websocket ping pong, ping pong will be disabled", session.getId());
        return false;
    }

    @Override
    public void afterConnectionClosed(@NonNull WebSocketSession session, @NonNull CloseStatus status) throws Exception {
        logger.debug("Session {} closed the connection", session.getId());
        // Removing the entry before delegating stops the scheduled checker from pinging or closing
        // this session again.
        webSocketSessionMap.removeSession(session.getId());

        super.afterConnectionClosed(session, status);
    }

    @Override
    public void handleMessage(@NonNull WebSocketSession session, @NonNull WebSocketMessage<?> message)
            throws Exception {

        // The ping is triggered by the first message of any kind. sendInitialPing comes last in
        // the short-circuit because it clears the one-time flag, so sessions that are not devices
        // or lack support never use it up.
        if (isDevice(session) && deviceSupportsWebsocketPingPong(session) && sendInitialPing(session.getId())) {
            session.sendMessage(new PingMessage());
        }

        // A pong from a session with no entry, such as a non-device, is only passed on to the
        // superclass.
        if (message instanceof PongMessage) {
            WebSocketSessionData data = webSocketSessionMap.getSession(session.getId());
            if (data != null) {
                var newPong = LocalDateTime.ofInstant(Instant.ofEpochMilli(System.currentTimeMillis()),
                                                      ZoneId.systemDefault());

                logger.debug("Received a pong from {} at {}", data.getId(), data.getLastPong());
                data.setLastPong(newPong);

                // The stored session reference is set to the current session object and written
                // back, so later pings from the checker go to it.
                data.setWebsocketSession(session);
                webSocketSessionMap.replaceSession(data);
            }
        }

        super.handleMessage(session, message);
    }


    /**
     * Expects the principal to be a UsernamePasswordAuthenticationToken that wraps a
     * UserDetailsImpl. A null principal, as on an unauthenticated session, counts as not a device.
     */
    private boolean isDevice(WebSocketSession session) {
        var token = (UsernamePasswordAuthenticationToken) session.getPrincipal();
        if (token != null) {
            var userDetails = (UserDetailsImpl) token.getPrincipal();

            return userDetails.hasAuthority(ThinClientAuthority.class);
        }

        return false;
    }


    /**
     * Returns true at most once per entry, because the flag is cleared and written back to the map
     * before returning. A missing entry returns false.
     */
    private boolean sendInitialPing(String sessionId) {
        WebSocketSessionData data = webSocketSessionMap.getSession(sessionId);
        if (data != null && data.isSendInitialPing()) {
            logger.debug("Sending initial ping to device {}", data.getId());
            data.setSendInitialPing(false);
            webSocketSessionMap.replaceSession(data);
            return true;
        }
        return false;

    }


    @Override
    public void handleTransportError(@NonNull WebSocketSession session, Throwable exception)
            throws Exception {
        //  Most common reason is client disconnects; close the open session then.
        if ((exception instanceof EOFException || exception instanceof IOException) && session.isOpen()) {
            logger.debug("onError::{} - Close pingpong session due to " + "network or client disconnect: {}",
                         session.getId(), exception.getCause());
            session.close();
        } else {
            logger.info("onError:: {}", session.getId(), exception);
        }

        super.handleTransportError(session, exception);
    }

    /**
     * Indicate whether the WebSocketHandler handles partial messages or not. If "true" is returned, large messages will
     * be sent in parts and may arrive in parts as well, hence the handler must be prepared to buffer partial message
     * content and delay processing until isLast = true.
     *
     * @return always true
     */
    @Override
    public boolean supportsPartialMessages() {
        return true;
    }

    private static String getUserNameFromSession(WebSocketSession session) {
        // Gives an empty string instead of null when the session has no principal.
        return session.getPrincipal() != null ? session.getPrincipal().getName() : "";
    }

    private static String getTcIpFromSession(WebSocketSession session) {
        // Gives an empty string when there is no remote address or when its InetAddress is null,
        // as with an unresolved address.
        return session.getRemoteAddress() != null && session.getRemoteAddress().getAddress() != null ?
                session.getRemoteAddress().getAddress().getHostAddress() : "";
    }
}

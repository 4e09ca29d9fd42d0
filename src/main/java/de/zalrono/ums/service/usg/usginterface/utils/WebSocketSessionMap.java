package de.zalrono.ums.service.usg.usginterface.utils;

import de.zalrono.ums.service.usg.usginterface.data.WebSocketSessionData;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds all active websocket sessions. Maps sessionId to data.
 */

public class WebSocketSessionMap {

    private final Logger logger = LoggerFactory.getLogger(WebSocketSessionMap.class);

    // Map SessionId --> Session Data
    private final Map<String, WebSocketSessionData> sessionMap = new ConcurrentHashMap<>();


    /**
     * Replaces any earlier entry stored under the same id.
     */
    public void addSession(String websocketSessionId, WebSocketSessionData data) {

        // add tuple to struct
        logger.debug("Session with id {} has been added", websocketSessionId);
        sessionMap.put(websocketSessionId, data);
    }

    public void removeSession(String websocketSessionId) {
        logger.debug("Session with id {} has been removed", websocketSessionId);
        sessionMap.remove(websocketSessionId);
    }


    /**
     * The remove and the put are separate calls, so another thread can briefly find no entry for
     * this id.
     */
    public void replaceSession(WebSocketSessionData data) {
        // remove any session with the same id
        sessionMap.remove(data.getId());

        // add the new object
        sessionMap.put(data.getId(), data);
    }


    public WebSocketSessionData getSession(String websocketSessionId) {
        return sessionMap.get(websocketSessionId);
    }


    /**
     * Returns a live view, not a copy, so later additions and removals show through.
     */
    public Collection<WebSocketSessionData> getWebSocketSessionData() {
        return sessionMap.values();
    }

    /**
     * <p>
     * Return all usernames from all connected TCs.
     *
     * @return a set of usernames
     */
    public Set<String> getAllConnectedTcUserNames() {
        // A user with several sessions appears once in the result. A null remote user becomes a
        // null element.
        return sessionMap.values()
                .stream()
                .map(WebSocketSessionData::getRemoteUser)
                .collect(Collectors.toSet());

    }

    /**
     * <p>
     * Return the public IP address for a given username.
     *
     * @param userName User name
     * @return public IP of the given username or null if not connected
     */
    public String getPublicIpForUserName(String userName) {
        // Matching ignores case, and a null userName always yields null. If a user has several
        // sessions, the IP returned depends on map iteration order.
        return sessionMap.values()
                .stream()
                .filter(webSocketSessionData -> userName != null && userName.equalsIgnoreCase(webSocketSessionData.getRemoteUser()))
                .map(WebSocketSessionData::getRemoteIP)
                .findFirst()
                .orElse(null);
    }

    /**
     * Closes the websocket session with the given session id, if it is known.
     */
    public void closeWebsocketSession(String sessionId) {
        // Only closes the socket; the entry stays in the map. An IOException is logged as a
        // warning and is not rethrown.
        Optional.ofNullable(sessionMap.get(sessionId))
            .ifPresent(session -> {
                try {
                    session.getWebsocketSession().close();
                    logger.debug("Closed websocket session for user \"{}\" with sessionId \"{}\"", session.getRemoteUser(), sessionId);
                } catch (IOException e) {
                    logger.warn("Error closing websocket session for user \"{}\" with sessionId \"{}\"", session.getRemoteUser(), sessionId);
                }
            });
    }
}

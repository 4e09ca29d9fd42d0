/*
 * Relays binary WebSocket frames between pairs of sessions: a CLIENT and a HOST that opened with
 * the same TOKEN query parameter. Each opening session is recorded in sessionDataMap under its id
 * and completes the future for its token in its role's Connector. A binary frame from one side
 * waits on the other role's future for that token and is sent to that session. Closing either side
 * closes its partner and drops the token entries. A thread started in the constructor pings every
 * session and closes the silent ones, and every send holds the target session's monitor.
 */
package de.zalrono.ums.service.usg.usginterface.handler;

import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.PingMessage;
import org.springframework.web.socket.PongMessage;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * One instance serves all port-forwarding sessions and is also the ping thread; container threads
 * and that thread share the three fields below.
 */
public class PortForwardingHandler extends Thread implements WebSocketHandler {

    private static final Logger logger = LoggerFactory.getLogger(PortForwardingHandler.class);

    /**
     * A session is pinged once its last ping is at least this old, and it is closed at a later
     * check if no pong came after that ping.
     */
    private static final long pingPongTimeoutInMs = 10000;

    enum ROLE {
        CLIENT, HOST
    }

    /**
     * Maps a token to the future of the HOST session with that token; clients does the same for
     * CLIENT sessions.
     */
    Connector hosts = new Connector();
    Connector clients = new Connector();
    SessionDataMap sessionDataMap = new SessionDataMap();

    public PortForwardingHandler() {
        // Starts run() at once, so the ping loop exists as soon as the handler does; that loop has
        // no exit condition.
        start();
    }

    @Override
    public void afterConnectionEstablished(WebSocketSession session) {
        session.setBinaryMessageSizeLimit(64 * 1024);
        logger.debug("onOpen::" + session.getId() + " URI: " + session.getUri() + " RemoteAddress: " + session.getRemoteAddress().getHostString());
        try {
            // The URI must contain exactly one '?': path?TOKEN=abc&ROLE=HOST splits into two
            // parts, while no '?' or a second '?' throws.
            String[] separateQuery = session.getUri().toString().split("\\?");
            if (separateQuery.length != 2) {
                throw new RuntimeException("separateQuery.length != 2");
            }
            String[] parameters = separateQuery[1].split("\\&");
            Map<String, String> mapKeyValue = new HashMap<>();
            for (String parameter : parameters) {
                // Each parameter needs exactly one '=' and a non-empty value. TOKEN=a=b gives
                // three parts, and TOKEN= gives one because split drops trailing empty strings, so
                // both are rejected.
                String[] keyValue = parameter.split("\\=");
                if (keyValue.length != 2) {
                    throw new RuntimeException("keyValue.length != 2");
                }
                // A repeated key keeps its last value, and values are used without URL decoding.
                mapKeyValue.put(keyValue[0], keyValue[1]);
            }
            String tokenValue = mapKeyValue.get("TOKEN");
            String roleValue = mapKeyValue.get("ROLE");
            if (tokenValue == null) throw new RuntimeException("Query parameter TOKEN missing");
            if (roleValue == null) throw new RuntimeException("Query parameter ROLE missing");
            // The role must match a constant exactly, so host in lower case throws
            // IllegalArgumentException.
            ROLE role = ROLE.valueOf(roleValue);
            try {
                // The session is tracked before its future is completed. complete does nothing on
                // a future that is already done, so a second session with the same role and token
                // stays unpaired, and the partner keeps sending to the first.
                sessionDataMap.add(session.getId(), new SessionData(session, tokenValue, role));
                (role == ROLE.CLIENT ? clients : hosts).getOrCreateCompletableFutureForWebSocketSession(tokenValue).complete(session);
            } catch (Exception e) {
                logger.error("Critical exception while establishing websocket connection", e);
                throw e;
            }
        } catch (Exception e) {
            logger.warn("Exception while establishing websocket connection", e);
            throw e;
        }
    }

    @Override
    public void handleMessage(WebSocketSession session, WebSocketMessage<?> message) throws Exception {
        try {
            if (logger.isDebugEnabled())
                logger.debug("onMessage::" + session.getId() + " class:" + message.getClass().toString() + " PayloadLength:" + message.getPayloadLength() + " isLast:" + message.isLast());
            // Null when the session was never recorded, as after a rejected query, or once its
            // close has been handled; such messages are dropped.
            SessionData sessionData = sessionDataMap.get(session.getId());
            if (sessionData == null) {
                logger.warn("SessionData not found in onMessage::" + session.getId() + " class:" + message.getClass().toString() + " URI:" + session.getUri() + " PayloadLength:" + message.getPayloadLength() + " isLast:" + message.isLast());
                return;
            } else {
                if (message instanceof BinaryMessage) {
                    Connector connectorCounterpart = sessionData.role == ROLE.CLIENT ? hosts : clients;
                    try {
                        // Creating the future here lets one side send before its partner connects.
                        // For example, a HOST frame sent at 0 s blocks this session's message
                        // thread until a CLIENT opens at 5 s, and is then forwarded. With no
                        // CLIENT by 60 s, TimeoutException closes this session with 4001.
                        WebSocketSession sessionCounterpart = connectorCounterpart.getOrCreateCompletableFutureForWebSocketSession(sessionData.token).get(1, TimeUnit.MINUTES);
                        if (logger.isDebugEnabled())
                            logger.debug("onMessage::" + session.getId() + " Counterpart found:" + sessionCounterpart.getId());
                        // The partner may already be closed while its future is still registered,
                        // so its state is checked, and code 4000 closes this side instead.
                        if (sessionCounterpart.isOpen()) {
                            // A session takes one send at a time; the monitor thread pings it too
                            synchronized (sessionCounterpart) {
                                sessionCounterpart.sendMessage(message);
                            }
                        } else {
                            logger.debug("onMessage::{} counterpart is not open closing session.", session.getId());
                            session.close(new CloseStatus(4000));
                        }
                    } catch (TimeoutException timeoutException) {
                        logger.warn("WebSocketSession timed out while waiting for counterpart");
                        // 4000 and 4001 lie in the range RFC 6455 leaves for private use, so the
                        // peer can tell a closed partner from one that never arrived.
                        session.close(new CloseStatus(4001));
                    }
                } else if (message instanceof PongMessage) {
                    // Only a WebSocket pong frame updates this time; the text PING/PONG exchange
                    // below never affects the ping loop.
                    sessionData.setMillisecondOfPong(System.currentTimeMillis());
                } else if (message instanceof TextMessage textMessage) {
                    String textMessageString = textMessage.getPayload();
                    logger.debug("TextMessage received: {}", textMessageString);
                    // Any text starting with PING, such as PINGxyz, is answered with PONG under
                    // the session's own monitor.
                    if (textMessageString.startsWith("PING")) {
                        synchronized (session) {
                            session.sendMessage(new TextMessage("PONG"));
                        }
                    } else {
                        logger.warn("Unknown TextMessage received");
                    }
                }
            }
        } catch (Exception e) {
            logger.debug("handleMessage::{} throws exception: {}", session.getId(), e);
            throw e;
        }
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
        try {
            SessionData sessionData = sessionDataMap.get(session.getId());
            if (sessionData == null) {
                throw new RuntimeException("SessionData not found");
            }
            Connector connector = sessionData.role == ROLE.CLIENT ? clients : hosts;
            Connector counterPart = sessionData.role == ROLE.CLIENT ? hosts : clients;
            // Removed first, so the ping loop and later messages for this id stop finding it
            // before the partner is closed.
            sessionDataMap.del(session.getId());
            // Closes the partner if it has connected, which runs this method for the partner in
            // turn. If the partner never connected, its pending future is removed so the token can
            // pair afresh.
            counterPart.closeSession(sessionData.token);
            connector.delete(sessionData.token);
            logger.debug("onClose::" + session.getId() + " Status: " + status);
        } catch (Exception e) {
            logger.debug("afterConnectionClosed::{} throws exception: {}", session.getId(), e);
            throw e;
        }
    }

    @Override
    public boolean supportsPartialMessages() {
        return false;
    }

    @Override
    public void handleTransportError(WebSocketSession session, Throwable exception) throws Exception {
        // Network-side failures on an open session close it, which leads on to
        // afterConnectionClosed; anything else is only logged with its stack trace.
        if ((exception instanceof EOFException || exception instanceof IOException) && session.isOpen()) {
            logger.debug("onError::{} - Close port forward session due to network or client disconnect: {}", session.getId(), exception.getCause());
            session.close();
        } else {
            logger.info("onError::{}", session.getId(), exception);
        }
    }

    static class SessionData {
        final WebSocketSession webSocketSession;
        final String token;
        final ROLE role;
        /**
         * Written and read only by the ping thread, so it takes no lock, unlike the pong time,
         * which container threads write.
         */
        private long millisecondOfPing;
        private long millisecondOfPong;

        SessionData(WebSocketSession webSocketSession, String token, ROLE role) {
            this.webSocketSession = webSocketSession;
            this.token = token;
            this.role = role;
            // Both times start at the opening, so the first check finds no missing pong, and the
            // first ping goes out about ten seconds after connecting.
            millisecondOfPong = millisecondOfPing = System.currentTimeMillis();
        }

        public long getMillisecondOfPing() {
            return millisecondOfPing;
        }

        public void setMillisecondOfPing(long millisecondOfPing) {
            this.millisecondOfPing = millisecondOfPing;
        }

        synchronized
        public long getMillisecondOfPong() {
            return millisecondOfPong;
        }

        synchronized
        public void setMillisecondOfPong(long millisecondOfPong) {
            this.millisecondOfPong = millisecondOfPong;
        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(1000);
                long currentTimeMilliseconds = System.currentTimeMillis();
                // Iterates a copied array of ids, so sessions may open or close meanwhile; an id
                // removed since the copy yields null and is skipped.
                for (String sessionId : sessionDataMap.getSessionIds()) {
                    SessionData sessionData = sessionDataMap.get(sessionId);
                    if (sessionData != null) {
                        long ageOfPing = currentTimeMilliseconds - sessionData.getMillisecondOfPing();
                        if (ageOfPing >= pingPongTimeoutInMs) {
                            // Example: a session opened at 0 s gets a ping at about 10 s. A pong
                            // at 10.2 s is not older than that ping, so the session is pinged
                            // again at about 20 s. Without that pong, the pong time 0 is below the
                            // ping time 10 s, and the session is closed at about 20 s.
                            if (sessionData.getMillisecondOfPong() < sessionData.getMillisecondOfPing()) {
                                if (sessionData.webSocketSession.isOpen()) {
                                    try {
                                        logger.info("closing session on pong timeout");
                                        sessionData.webSocketSession.close();
                                    } catch (IOException e) {
                                        logger.info("Close in Timeout ", e);
                                    }
                                }
                            } else {
                                if (sessionData.webSocketSession.isOpen()) {
                                    try {
                                        synchronized (sessionData.webSocketSession) {
                                            sessionData.webSocketSession.sendMessage(new PingMessage());
                                        }
                                    } catch (IOException e) {
                                        logger.debug("sendMessage(new PingMessage())", e);
                                    }
                                    // The ping time advances even when the send failed, so a lost
                                    // ping counts as one the peer ignored.
                                    sessionData.setMillisecondOfPing(System.currentTimeMillis());
                                }
                            }
                        }
                    }
                }
            } catch (InterruptedException interruptedException) {
                if (logger.isDebugEnabled()) {
                    logger.error("Port forwarding interrupted", interruptedException);
                }
                Thread.currentThread().interrupt();
            }
        }
    }

    static class SessionDataMap {
        private Map<String, SessionData> map = new HashMap<>();

        synchronized
        void add(String sessionId, SessionData sessionData) {
            map.put(sessionId, sessionData);
        }

        synchronized
        SessionData get(String sessionId) {
            return map.get(sessionId);
        }

        synchronized
        String[] getSessionIds() {
            // Returns a copy, so callers iterate without holding the lock.
            Set<String> keySet = map.keySet();
            return keySet.toArray(new String[keySet.size()]);
        }

        synchronized
        void del(String sessionId) {
            map.remove(sessionId);
        }
    }

    /**
     * Pairs the sessions of one role by token. Whichever comes first creates the future: this
     * role's opening or the other role waiting to send. The opening then completes it.
     */
    static class Connector {
        private HashMap<String, CompletableFuture<WebSocketSession>> hashMap = new HashMap<>();

        synchronized CompletableFuture<WebSocketSession> getOrCreateCompletableFutureForWebSocketSession(String token) {
            return hashMap.computeIfAbsent(token, k -> new CompletableFuture<>());
        }

        synchronized void closeSession(String token) {
            CompletableFuture<WebSocketSession> completableFuture = hashMap.get(token);
            // Not done means no session of this role ever opened with the token, and dropping the
            // entry lets a later session with that token pair afresh.
            if (completableFuture == null || !completableFuture.isDone()) {
                logger.debug("No registered session found.");
                // The side that was waited for will not be paired with this one any more
                hashMap.remove(token);
            } else {
                try {
                    WebSocketSession session = completableFuture.get();
                    if (session != null && session.isOpen()) {
                        session.close();
                    }
                } catch (InterruptedException e) {
                    logger.debug("Waiting for port forwarding session was interrupted:", e.getCause());
                    // Restore interrupted state...
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    logger.debug("Waiting for port forwarding session for token {} was canceled: {}", token, e.getCause());
                } catch (IOException e) {
                    logger.error("Error trying to close a port forwarding session.", e);
                }
            }
        }

        synchronized void delete(String token) {
            if (hashMap.remove(token) == null) throw new RuntimeException("hashMap.remove(token) == null");
        }
    }
}

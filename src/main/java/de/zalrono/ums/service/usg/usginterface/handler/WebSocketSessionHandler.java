/*
 * Runs a single background thread that starts after a 30-second delay and then fires every
 * schedulerPeriod seconds. Each run walks all entries in the session map. An entry whose last pong
 * is within the pong timeout gets a new ping, and one whose last pong is older than the timeout
 * has its session closed and is removed. Pong timestamps are refreshed when pongs arrive, so the
 * age of the last pong decides between pinging and closing. shutdown stops the thread when the
 * bean is destroyed.
 */
package de.zalrono.ums.service.usg.usginterface.handler;

import de.zalrono.ums.service.usg.usginterface.data.WebSocketSessionData;
import de.zalrono.ums.service.usg.usginterface.utils.WebSocketSessionMap;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.socket.PingMessage;

public class WebSocketSessionHandler {

    private final Logger logger = LoggerFactory.getLogger(WebSocketSessionHandler.class);
    /**
     * One thread means runs never overlap. A run that takes longer than the period only delays the
     * next one.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Seconds without a pong before a session is closed. The default is 120.
     */
    private long pongTimeoutSeconds;
    private final long INITIAL_DELAY_SECONDS = 30;


    @Autowired
    public WebSocketSessionHandler(WebSocketSessionMap webSocketSessionMap,
                                   @Value("${icg.websocket.pong.timeout:120}") long pongTimeout,
                                   @Value("${icg.websocket.ping.send.time:30}") long schedulerPeriod) {

        pongTimeoutSeconds = pongTimeout;

        // With the defaults of a 120 s timeout and a 30 s period, a device whose last pong was 100
        // s ago gets a ping. If its last pong was 130 s ago, its session is closed instead.
        scheduler.scheduleAtFixedRate(() -> webSocketSessionMap.getWebSocketSessionData().forEach(webSocketSessionData -> {
            // An exception that left this task would end the schedule for every session
            try {
                //Check timeout of pong
                if (webSocketSessionData.getLastPong().isAfter(LocalDateTime.now().minusSeconds(pongTimeoutSeconds)) &&
                        !webSocketSessionData.getLastPong().isBefore(LocalDateTime.now().minusSeconds(pongTimeoutSeconds))) {

                    sendPing(webSocketSessionData);
                }

                // Every entry is checked on each run, whether or not its device supports
                // ping/pong.
                if (webSocketSessionData.getLastPong().isBefore(LocalDateTime.now().minusSeconds(pongTimeoutSeconds))) {
                    closeWebsocket(webSocketSessionMap, webSocketSessionData);
                }
            } catch (RuntimeException e) {
                logger.error("Ping check of device {} failed, {}", webSocketSessionData.getId(), e.getMessage());
            }

        }), INITIAL_DELAY_SECONDS, schedulerPeriod, TimeUnit.SECONDS);
    }



    @PreDestroy
    public void shutdown() {
        // Interrupts a run in progress and drops pending ones. The sessions themselves stay open.
        scheduler.shutdownNow();
    }

    /**
     * The finally block removes the entry even when close throws, so a broken session is not
     * handled again on every run.
     */
    private void closeWebsocket(WebSocketSessionMap webSocketSessionMap, WebSocketSessionData webSocketSessionData) {
        logger.warn("Device {} did not response with a message for {} seconds. Connection is closed.",
                    webSocketSessionData.getId(), pongTimeoutSeconds);

        try {
            webSocketSessionData.getWebsocketSession().close();
        } catch (IOException e) {
            logger.error("Exception on closing the web socket, {}", e.getMessage());
        } finally {
            webSocketSessionMap.removeSession(webSocketSessionData.getId());
        }
    }

    /**
     * A failed send is only logged and the entry is kept. The session is closed later, once its
     * last pong is older than the timeout.
     */
    private void sendPing(WebSocketSessionData webSocketSessionData) {
        logger.debug("Sending new ping to device {}", webSocketSessionData.getId());
        try {
            webSocketSessionData.getWebsocketSession().sendMessage(new PingMessage());
        } catch (IOException e) {
            logger.error("Exception on send a new ping, {}", e.getMessage());
        }
    }

}

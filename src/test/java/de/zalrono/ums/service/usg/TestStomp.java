/*
 * Connects a Spring STOMP-over-websocket client to the gateway's USG endpoint over wss. It
 * authenticates the handshake with HTTP Basic, trusts the test CA and presents no client
 * certificate. Payloads travel as raw bytes: send turns a DTO or a ready JSON string into a
 * BsonMessage, and handleFrame turns received bytes back into JSON. Every frame of the single
 * subscription is queued as a Received together with its headers, while ERROR frames and handling
 * or transport exceptions go to errors instead. next filters the queue by endpoint header and text
 * within one 20-second deadline, dropping entries that don't match.
 */
package de.zalrono.ums.service.usg;

import de.zalrono.ums.service.usg.usginterface.messages.BsonMessage;
import de.zalrono.ums.service.usg.usginterface.messages.MessageProtocolVersion;
import de.zalrono.ums.service.usg.usginterface.messages.MessageSubType;
import de.zalrono.ums.service.usg.usginterface.messages.UsgStompHeaders;
import de.zalrono.ums.service.usg.usginterface.utils.JsonUtils;

import java.lang.reflect.Type;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.springframework.messaging.converter.ByteArrayMessageConverter;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * A STOMP client of the USG endpoint (HTTP Basic), playing the UMS or a device: sends BSON
 * messages and collects those that arrive on /user/queue/notifications.
 */
public class TestStomp extends StompSessionHandlerAdapter implements AutoCloseable {

    /**
     * Pairs the STOMP headers with the decoded JSON, which is null when the payload decoded to no
     * message.
     */
    public record Received(StompHeaders headers, String json) {
        public String header(String name) {
            return headers.getFirst(name);
        }
    }

    /**
     * Filled from the client's threads and consumed by next, which discards the entries that don't
     * match.
     */
    public final BlockingQueue<Received> notifications = new LinkedBlockingQueue<>();
    public final BlockingQueue<String> errors = new LinkedBlockingQueue<>();
    /**
     * Put into every UsgStompHeaders built by send.
     */
    private final String user;
    private StompSession session;

    private TestStomp(String user) {
        this.user = user;
    }

    public static TestStomp connect(int port, String user, String password) throws Exception {
        StandardWebSocketClient webSocketClient = new StandardWebSocketClient();
        // Tomcat's websocket client reads its SSL context from this user property; the context
        // trusts the test CA and has no client certificate.
        webSocketClient.setUserProperties(Map.of("org.apache.tomcat.websocket.SSL_CONTEXT", TestPki.sslContext()));
        WebSocketStompClient client = new WebSocketStompClient(webSocketClient);
        // With the byte array converter, payloads stay raw BSON bytes in both directions.
        client.setMessageConverter(new ByteArrayMessageConverter());
        // Heartbeats are off (0, 0), so no heartbeat scheduler is needed.
        client.setDefaultHeartbeat(new long[] {0, 0});
        WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
        headers.add("Authorization", GatewayTestBase.basic(user, password));
        TestStomp stomp = new TestStomp(user);
        URI uri = URI.create("wss://localhost:" + port + GatewayTestBase.USG + "/endpoint");
        // The instance is its own session handler, so all frames and errors of this session land
        // in its queues; connecting waits up to 10 s.
        stomp.session = client.connectAsync(uri, headers, new StompHeaders(), stomp).get(10, TimeUnit.SECONDS);
        stomp.session.subscribe("/user/queue/notifications", stomp);
        // Gives the asynchronous SUBSCRIBE time to reach the server before the test sends
        // anything.
        Thread.sleep(300);
        return stomp;
    }

    /** Sends the object as BSON message to /app{destination}. */
    public void send(String destination, String recipient, MessageSubType subType, Object dto) throws Exception {
        // The protocol version is fixed at VERSION_2; recipient may be null, as in configuration
        // and status messages.
        UsgStompHeaders headers = new UsgStompHeaders(user, recipient, subType, MessageProtocolVersion.VERSION_2);
        // A String is taken as JSON already; anything else is serialized first.
        String json = dto instanceof String string ? string : JsonUtils.objectToJsonString(dto);
        // The /app prefix is added here, so callers pass /ums/command to reach /app/ums/command.
        session.send(headers.mapToStompHeaders("/app" + destination), JsonUtils.byteArrayFromBsonMessage(new BsonMessage(json)));
    }

    /** The next notification whose endpoint header is the given one, or null after 20 s. */
    public Received next(String endpoint) throws InterruptedException {
        // Empty text matches any JSON, because every string contains the empty string.
        return next(endpoint, "");
    }

    /** The next notification of that endpoint whose JSON contains the text, or null after 20 s. */
    public Received next(String endpoint, String text) throws InterruptedException {
        // One deadline covers the whole search, so skipped notifications don't extend the wait
        // beyond 20 s.
        long end = System.currentTimeMillis() + 20_000;
        Received received;
        // Math.max keeps the wait at least 1 ms; past the deadline the loop still drains queued
        // items until one matches or the queue stays empty for 1 ms.
        while ((received = notifications.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            // Notifications that don't match are dropped and not put back.
            if (endpoint.equals(received.header(UsgStompHeaders.HEADER_KEY_ENDPOINT))
                    && received.json() != null && received.json().contains(text)) {
                return received;
            }
        }
        return null;
    }

    public boolean isConnected() {
        return session.isConnected();
    }

    @Override
    public Type getPayloadType(StompHeaders headers) {
        // Makes every payload arrive in handleFrame as a byte array.
        return byte[].class;
    }

    @Override
    public void handleFrame(StompHeaders headers, Object payload) {
        // A frame with a message header but no subscription header is taken as a STOMP ERROR; it
        // goes to errors and is never BSON-decoded.
        if (headers.getFirst("message") != null && headers.getSubscription() == null) {
            errors.add(headers.getFirst("message"));
            return;
        }
        BsonMessage message = JsonUtils.bsonMessageFromByteArray((byte[]) payload);
        // The json is null when decoding gave no message; next skips such entries.
        notifications.add(new Received(headers, message == null ? null : message.getDtoInJsonFormat()));
    }

    @Override
    public void handleException(StompSession session, StompCommand command, StompHeaders headers, byte[] payload, Throwable exception) {
        errors.add(String.valueOf(exception));
    }

    @Override
    public void handleTransportError(StompSession session, Throwable exception) {
        errors.add(String.valueOf(exception));
    }

    @Override
    public void close() {
        // Swallowing the failure keeps a try-with-resources close from hiding the test's own
        // outcome.
        try {
            session.disconnect();
        } catch (RuntimeException e) {
            // already closed by the gateway
        }
    }
}

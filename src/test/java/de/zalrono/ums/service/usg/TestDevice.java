/*
 * Simulates a device client of the device connector for tests. connect builds a Java HttpClient
 * websocket with the given SSL context, and optionally the subprotocol and an Authorization
 * header, and registers the new instance as its own listener. Outgoing messages are a
 * JSON-serialized CommandDto followed directly by the UTF-8 payload in one binary message.
 * Incoming fragments either go into a byte buffer that is emitted to frames on the last fragment
 * (raw mode) or are fed to the collector, whose finished commands land in commands. Close or error
 * completes closed, which close() checks before sending its own close.
 */
package de.zalrono.ums.service.usg;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.zalrono.ums.service.deviceconnector.deviceinterface.server.ServerSocketMessageCollector;
import de.zalrono.ums.unifiedprotocol.data.dto.CommandDto;
import de.zalrono.ums.unifiedprotocol.data.dto.CommandType;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.springframework.web.socket.BinaryMessage;

/**
 * Plays a device on a websocket of the device connector: sends unified-protocol frames (JSON
 * header, then the payload) and collects what the gateway sends.
 */
public class TestDevice implements WebSocket.Listener, AutoCloseable {

    /**
     * Offered as the only subprotocol, and only when the device is not in raw mode.
     */
    public static final String PROTOCOL = "igel-unified-protocol.v1";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Filled from the listener thread and read by next() or poll, so a test sees commands in
     * arrival order.
     */
    public final BlockingQueue<CommandDto> commands = new LinkedBlockingQueue<>();
    /**
     * Used in raw mode only, with one whole websocket message per entry and its fragments already
     * joined.
     */
    public final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    /**
     * Completed with the peer's close status code, or with -1 on a transport error.
     */
    public final CompletableFuture<Integer> closed = new CompletableFuture<>();
    /**
     * One collector per device, fed every fragment in arrival order together with its last flag.
     */
    private final ServerSocketMessageCollector collector = new ServerSocketMessageCollector(MAPPER);
    private final boolean raw;
    /**
     * Replaced by a fresh stream after each complete raw message, so the next message starts
     * empty.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * Set by connect once the handshake finishes; the send methods and close rely on it.
     */
    private WebSocket webSocket;

    private TestDevice(boolean raw) {
        this.raw = raw;
    }

    /** A device on /device/ws-connect. */
    public static TestDevice connect(URI uri, SSLContext identity) throws Exception {
        // Uses protocol mode and sends no Authorization header.
        return connect(uri, identity, false, null);
    }

    /**
     * raw: a port-forwarding socket, whose frames are kept as they come; otherwise the unified
     * protocol. authorization: an Authorization header, or null.
     */
    public static TestDevice connect(URI uri, SSLContext identity, boolean raw, String authorization) throws Exception {
        TestDevice device = new TestDevice(raw);
        // Each device gets a new HttpClient, so each connection presents the identity of its own
        // SSL context.
        WebSocket.Builder builder = HttpClient.newBuilder().sslContext(identity).build().newWebSocketBuilder();
        if (!raw) {
            builder.subprotocols(PROTOCOL);
        }
        if (authorization != null) {
            builder.header("Authorization", authorization);
        }
        // Waits at most 10 s for the handshake; a timeout or a refused upgrade comes out of get as
        // an exception, and no device is returned.
        device.webSocket = builder.buildAsync(uri, device).get(10, TimeUnit.SECONDS);
        return device;
    }

    public static CommandDto request(String unitId, String command, CommandType type) {
        // Each call gets its own random UUID as id, so replies can be told apart by id.
        return CommandDto.builder().id(UUID.randomUUID().toString()).type(type).command(command).unitId(unitId).build();
    }

    public void send(CommandDto command, String payload) throws Exception {
        // There is no separator between header and payload: a 40-byte header with payload "ok"
        // gives one 42-byte message.
        byte[] header = MAPPER.writeValueAsBytes(command);
        byte[] body = payload.getBytes(StandardCharsets.UTF_8);
        sendRaw(ByteBuffer.allocate(header.length + body.length).put(header).put(body).array());
    }

    public void sendRaw(byte[] bytes) throws Exception {
        // Sent as a single final frame and awaited for up to 10 s, so consecutive sends keep their
        // order.
        webSocket.sendBinary(ByteBuffer.wrap(bytes), true).get(10, TimeUnit.SECONDS);
    }

    public CommandDto next() throws InterruptedException {
        // Returns null if no command arrives within 20 s.
        return commands.poll(20, TimeUnit.SECONDS);
    }

    @Override
    public CompletionStage<?> onBinary(WebSocket socket, ByteBuffer data, boolean last) {
        // Copies the bytes out, because returning null lets the client reuse the buffer.
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        try {
            if (raw) {
                buffer.writeBytes(bytes);
                if (last) {
                    frames.add(buffer.toByteArray());
                    buffer = new ByteArrayOutputStream();
                }
            } else {
                // A command is queued only when the collector yields one; fragments that don't
                // complete a command add nothing.
                collector.collectAndProcess(new BinaryMessage(bytes, last)).ifPresent(commands::add);
            }
        } catch (Exception e) {
            // Rethrows a parse failure unchecked, since listener methods cannot throw checked
            // exceptions.
            throw new IllegalStateException(e);
        }
        // Asks for the next message; without this call the WebSocket delivers no further messages.
        socket.request(1);
        return null;
    }

    @Override
    public CompletionStage<?> onClose(WebSocket socket, int statusCode, String reason) {
        closed.complete(statusCode);
        return null;
    }

    @Override
    public void onError(WebSocket socket, Throwable error) {
        // -1 is not a websocket close code, so tests can tell an error from a close.
        closed.complete(-1);
    }

    @Override
    public void close() {
        // Skips the close handshake when the peer already closed or the socket failed; the send is
        // not awaited.
        if (!closed.isDone()) {
            webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "");
        }
    }
}

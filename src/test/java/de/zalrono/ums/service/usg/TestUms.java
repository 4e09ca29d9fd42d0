/*
 * Acts as the UMS on the management websocket: it connects with the V2 management subprotocol and
 * the given identity, joins binary fragments into complete messages, and parses each into a
 * UsgManagementCommandDto. Every parsed command is queued in received. If an answer function is
 * registered for its command, a reply carrying the same id and command, status SUCCESS and the
 * function's result as JSON payload is sent straight back. The constructor registers three
 * answers, one of them a revoked list holding the fingerprint of one fixed device identity; tests
 * may add or replace answers.
 */
package de.zalrono.ums.service.usg;

import de.zalrono.libs.icg.data.UsgManagementCommand;
import de.zalrono.libs.icg.data.constants.UsgManagementCommandStatus;
import de.zalrono.libs.icg.data.dto.UsgCertFingerprintDto;
import de.zalrono.libs.icg.data.dto.UsgManagementCommandDto;
import de.zalrono.libs.icg.data.websocket.UsgManagementCommandMapper;
import de.zalrono.libs.icg.data.websocket.UsgManagementSocketProtocol;
import de.zalrono.ums.unifiedprotocol.data.utils.CommandPayloadJSONUtil;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.net.ssl.SSLContext;

/**
 * Plays the UMS on the management websocket (protocol V2): records every command of the gateway
 * and answers those it has an answer for, with SUCCESS and the answer as JSON payload.
 */
public class TestUms implements WebSocket.Listener, AutoCloseable {

    /** A device whose certificate this UMS reports as revoked. */
    public static final TestPki.Identity REVOKED_DEVICE;
    /**
     * Holds only the fingerprint of REVOKED_DEVICE, computed once when the class loads.
     */
    private static final List<String> REVOKED;

    static {
        try {
            // ums is false, so this is a device certificate without a subject key identifier,
            // signed by the test CA.
            REVOKED_DEVICE = TestPki.identity("revoked-unit", false);
            REVOKED = List.of(REVOKED_DEVICE.fingerprint());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every command is queued here, answered or not; await drains it.
     */
    public final BlockingQueue<UsgManagementCommandDto> received = new LinkedBlockingQueue<>();
    /**
     * A concurrent map, because tests register answers while the listener thread reads them.
     */
    private final Map<UsgManagementCommand, Function<UsgManagementCommandDto, Object>> answers = new ConcurrentHashMap<>();
    /**
     * Holds fragments until the last fragment of a message arrives.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private WebSocket webSocket;

    public TestUms() {
        // The other two commands get an empty string, so their reply is SUCCESS with no data of
        // its own.
        answer(UsgManagementCommand.GETREVOKEDCERTFINGERPRINTS, command -> new UsgCertFingerprintDto(REVOKED));
        answer(UsgManagementCommand.CREATEPORTFORWARDINGEVENT, command -> "");
        answer(UsgManagementCommand.SENDLOGMESSAGES, command -> "");
    }

    public static TestUms connect(URI uri, SSLContext identity) throws Exception {
        TestUms ums = new TestUms();
        // Offers only the V2 management subprotocol and waits up to 10 s for the handshake.
        ums.webSocket = HttpClient.newBuilder().sslContext(identity).build().newWebSocketBuilder()
                .subprotocols(UsgManagementSocketProtocol.ICG_MANAGEMENT_PROTOCOL_V2.getProtocolString())
                .buildAsync(uri, ums).get(10, TimeUnit.SECONDS);
        return ums;
    }

    public TestUms answer(UsgManagementCommand command, Function<UsgManagementCommandDto, Object> answer) {
        // Replaces any earlier answer for the same command; it returns this so calls can be
        // chained.
        answers.put(command, answer);
        return this;
    }

    /** The next command of that kind, or null after the timeout. */
    public UsgManagementCommandDto await(UsgManagementCommand command, long seconds) throws InterruptedException {
        // The deadline is seconds * 1000 from now, so 5 gives 5,000 ms; commands of other kinds
        // met before the match are removed from received and lost.
        long end = System.currentTimeMillis() + seconds * 1000;
        UsgManagementCommandDto dto;
        // Math.max keeps each wait at least 1 ms once the deadline has passed.
        while ((dto = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            if (dto.getCommand() == command) {
                return dto;
            }
        }
        return null;
    }

    public void send(UsgManagementCommandDto dto) throws Exception {
        // Sent as one final frame and awaited for up to 10 s.
        webSocket.sendBinary(ByteBuffer.wrap(UsgManagementCommandMapper.dtoToByteMessage(dto)), true).get(10, TimeUnit.SECONDS);
    }

    @Override
    public CompletionStage<?> onBinary(WebSocket socket, ByteBuffer data, boolean last) {
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        buffer.writeBytes(bytes);
        // Nothing is parsed before the last fragment, so a message split over several frames is
        // read whole.
        if (last) {
            try {
                UsgManagementCommandDto command = CommandPayloadJSONUtil.getJSONtoClass(buffer.toByteArray(), UsgManagementCommandDto.class);
                // A fresh buffer for the next message is set before any reply is sent.
                buffer = new ByteArrayOutputStream();
                // Queued before the answer runs, so a test awaiting this command sees it even if
                // the answer fails.
                received.add(command);
                Function<UsgManagementCommandDto, Object> answer = answers.get(command.getCommand());
                if (answer != null) {
                    Object payload = answer.apply(command);
                    UsgManagementCommandDto reply = new UsgManagementCommandDto();
                    // Uses the request's id and command, so the gateway can match the reply to its
                    // request.
                    reply.setId(command.getId());
                    reply.setCommand(command.getCommand());
                    reply.setStatus(UsgManagementCommandStatus.SUCCESS);
                    reply.setPayload(CommandPayloadJSONUtil.getPayloadToJSONAsBytes(payload));
                    // The reply is not awaited, so the listener never blocks on its own send.
                    socket.sendBinary(ByteBuffer.wrap(UsgManagementCommandMapper.dtoToByteMessage(reply)), true);
                }
            } catch (Exception e) {
                // A parse or answer failure is rethrown unchecked from the listener.
                throw new IllegalStateException(e);
            }
        }
        // Requests the next message; without it no further messages are delivered.
        socket.request(1);
        return null;
    }

    @Override
    public void close() throws Exception {
        // Unlike TestDevice.close, this always sends the close and waits up to 10 s for it.
        webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
    }
}

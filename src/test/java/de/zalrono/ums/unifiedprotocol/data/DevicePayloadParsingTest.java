/*
 * Feeds ServerSocketMessageCollector binary websocket frames and checks the CommandDto it returns.
 * The result stays empty until a frame marked last arrives; then the JSON header supplies id, type
 * and unit id, and the bytes after the header become the payload. One collector serves several
 * messages, so the tests also show that each complete message starts from an empty buffer. A
 * header that is cut off gives no command, and a complete header without unitid throws.
 */
package de.zalrono.ums.unifiedprotocol.data;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.zalrono.ums.service.deviceconnector.deviceinterface.server.ServerSocketMessageCollector;
import de.zalrono.ums.unifiedprotocol.data.dto.CommandDto;
import de.zalrono.ums.unifiedprotocol.data.dto.CommandType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.web.socket.BinaryMessage;

/**
 * A device's message as the device connector reads it: a JSON command header, then the raw
 * payload, in one or more websocket frames.
 */
class DevicePayloadParsingTest {

    /**
     * The last flag becomes BinaryMessage's isLast, which tells the collector whether to wait for
     * more frames.
     */
    private static BinaryMessage frame(String text, boolean last) {
        return new BinaryMessage(text.getBytes(StandardCharsets.UTF_8), last);
    }

    @Test
    void headerAndPayloadAreCollectedOverFrames() throws Exception {
        ServerSocketMessageCollector collector = new ServerSocketMessageCollector(new ObjectMapper());
        // The header is split in the middle of the key "command". A frame that is not last gives
        // an empty Optional, whatever its content.
        assertThat(collector.collectAndProcess(frame("{\"id\":\"m-1\",\"type\":\"d2u_request\",\"comm", false))).isEmpty();
        // The header's closing brace falls inside this frame, so the end of the header, not a
        // frame boundary, is where the payload begins. Here that is the text {"a": followed by the
        // third frame.
        assertThat(collector.collectAndProcess(frame("and\":\"getsetup\",\"unitid\":\"unit-p\"}{\"a\":", false))).isEmpty();
        CommandDto command = collector.collectAndProcess(frame("{\"b\":1}}", true)).orElseThrow();
        assertThat(command.getId()).isEqualTo("m-1");
        // The wire value d2u_request reads as DEVICE_UMS_REQUEST.
        assertThat(command.getType()).isEqualTo(CommandType.DEVICE_UMS_REQUEST);
        assertThat(command.getUnitId()).isEqualTo("unit-p");
        // The payload keeps its nested braces and arrives joined across two frames as the exact
        // bytes sent.
        assertThat(new String(command.getPayload(), StandardCharsets.UTF_8)).isEqualTo("{\"a\":{\"b\":1}}");

        // Reusing the collector shows that nothing of the previous message is left over. A single
        // last frame holding only a header completes a message.
        CommandDto next = collector.collectAndProcess(frame("{\"id\":\"m-2\",\"type\":\"d2u_response\",\"command\":\"ping\",\"unitid\":\"unit-p\"}", true)).orElseThrow();
        assertThat(next.getId()).isEqualTo("m-2");
        // With no bytes after the header the payload is an empty array, not null, since AssertJ's
        // isEmpty fails on null.
        assertThat(next.getPayload()).isEmpty();
    }

    @Test
    void incompleteHeaderOrOneWithoutUnitIdGivesNoCommand() throws Exception {
        ServerSocketMessageCollector collector = new ServerSocketMessageCollector(new ObjectMapper());
        // A header cut off in a frame marked last gives an empty Optional rather than an
        // exception.
        assertThat(collector.collectAndProcess(frame("{\"id\":\"m-3\",", true))).isEmpty();
        // The header is complete but has no unitid, and that is rejected with an IOException
        // instead of an empty result.
        assertThatThrownBy(() -> collector.collectAndProcess(frame("{\"id\":\"m-4\",\"type\":\"d2u_request\",\"command\":\"ping\"}", true))).isInstanceOf(IOException.class);
    }
}

/*
 * Stand-in for the maker's ICG data library (de.zalrono.libs.icg.data), which no public registry
 * serves: only the members that this program calls.
 */
package de.zalrono.libs.icg.data.websocket;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.zalrono.libs.icg.data.dto.UsgManagementCommandDto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Optional;

/**
 * Collects the fragments of one session's messages and reads back, on the last fragment, what
 * {@link UsgManagementCommandMapper} wrote.
 */
public class UsgManagementSocketMessageCollector {

    private final ObjectMapper mapper;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public UsgManagementSocketMessageCollector(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    public Optional<UsgManagementCommandDto> collectAndProcess(ByteBuffer payload, boolean isLast) throws IOException {
        byte[] bytes = new byte[payload.remaining()];
        payload.get(bytes);
        buffer.write(bytes);
        if (!isLast) {
            return Optional.empty();
        }
        byte[] message = buffer.toByteArray();
        buffer = new ByteArrayOutputStream();
        return Optional.ofNullable(mapper.readValue(message, UsgManagementCommandDto.class));
    }
}

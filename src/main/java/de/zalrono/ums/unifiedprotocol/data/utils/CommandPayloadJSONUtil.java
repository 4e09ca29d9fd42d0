/*
 * Converts between raw UTF-8 payload bytes and Jackson trees, typed objects or JSON bytes, all
 * through one shared, statically configured mapper. Every Jackson parse or write failure is logged
 * with its cause and rethrown as a PayloadJsonParserException that carries only a fixed message.
 */
package de.zalrono.ums.unifiedprotocol.data.utils;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandPayloadJSONUtil {

    private static final Logger log = LoggerFactory.getLogger(CommandPayloadJSONUtil.class);

    /**
     * On output, null fields are left out, numbers and booleans become JSON strings, and dates
     * become ISO strings instead of timestamps. On input, unknown properties are ignored and
     * unknown enum values fall back to the constant marked as default, such as
     * PayloadFormat.UNKNOWN. JavaTimeModule is registered on the built mapper so java.time types
     * can be mapped.
     */
    private static ObjectMapper mapper =
            JsonMapper.builder()
                    .serializationInclusion(JsonInclude.Include.NON_NULL)
                    .configure(JsonWriteFeature.WRITE_NUMBERS_AS_STRINGS, true)
                    .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE, true)
                    .withConfigOverride(Boolean.class, configOverride -> configOverride.setFormat(JsonFormat.Value.forShape(JsonFormat.Shape.STRING)))
                    .withConfigOverride(boolean.class, configOverride -> configOverride.setFormat(JsonFormat.Value.forShape(JsonFormat.Shape.STRING)))
                    .build()
                    .registerModule(new JavaTimeModule());

    private CommandPayloadJSONUtil() {
    }

    public static JsonNode getAsJSONTree(byte[] data) throws PayloadJsonParserException {
        try {
            // The bytes are always decoded as UTF-8 before parsing, whatever charset the sender
            // used.
            return mapper.readTree(new String(data, StandardCharsets.UTF_8));
        } catch (JsonProcessingException e) {
            log.error("Could not parse JSON payload!" + e.getLocalizedMessage(), e);
            throw new PayloadJsonParserException("Error in JSON Parsing!");
        }
    }

    /**
     * Binds the whole byte array to entityType with the shared settings, so a payload with extra
     * fields still maps.
     */
    public static <T> T getJSONtoClass(byte[] data, Class<T> entityType) throws PayloadJsonParserException {
        try {
            return mapper.readValue(new String(data, StandardCharsets.UTF_8), entityType);
        } catch (JsonProcessingException e) {
            log.error("Could not parse JSON payload!" + e.getLocalizedMessage(), e);
            throw new PayloadJsonParserException("Error in JSON Parsing!");
        }
    }

    public static <T> byte[] getPayloadToJSONAsBytes(T payloadObject) throws PayloadJsonParserException {
        try {
            // The bytes are written straight from the object, using the string shapes for numbers
            // and booleans set above.
            return mapper.writeValueAsBytes(payloadObject);
        } catch (JsonProcessingException e) {
            log.error("Could not convert payload to JSON object!" + e.getLocalizedMessage(), e);
            throw new PayloadJsonParserException("Error while mapping payload to JSON!");
        }
    }
}

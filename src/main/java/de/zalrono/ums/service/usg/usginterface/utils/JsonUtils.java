/*
 * Converts objects to and from JSON text and BSON byte arrays through two static Jackson mappers
 * that are configured alike. The text methods pass Jackson's exceptions to the caller. The
 * byte-array methods log a failure and return null instead, so their callers must check for null.
 * The BsonMessage helpers are thin typed wrappers over the byte-array methods.
 */
package de.zalrono.ums.service.usg.usginterface.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.zalrono.ums.service.usg.usginterface.messages.BsonMessage;
import de.undercouch.bson4jackson.BsonFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonUtils.class);

    private static final ObjectMapper BSON_MAPPER;
    private static final ObjectMapper JSON_MAPPER;

    static {
        JSON_MAPPER = new ObjectMapper();
        JSON_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        JSON_MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        // BsonFactory makes this mapper read and write binary BSON documents rather than JSON
        // text.
        BSON_MAPPER = new ObjectMapper(new BsonFactory());
        BSON_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        BSON_MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    private JsonUtils() {
        // not allowed
    }

    public static String objectToJsonString(Object object) throws JsonProcessingException {
        return JSON_MAPPER.writeValueAsString(object);
    }

    public static <T> T jsonStringToObject(String json, Class<T> valueType) throws IOException {
        return JSON_MAPPER.readValue(json, valueType);
    }

    public static <T> T jsonStringToObject(String json, TypeReference<T> typeReference) throws IOException {
        return JSON_MAPPER.readValue(json, typeReference);
    }

    public static byte[] objectToByteArray(Object object) {
        // Stays null if writing fails, and that null is what the caller receives.
        byte[] result = null;

        try (
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()
        ) {
            BSON_MAPPER.writeValue(byteArrayOutputStream, object);
            result = byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            LOGGER.error("'BsonMapper' failed to map object to byte array and exception: '{}'", e.toString());
        }

        return result;
    }

    public static <T> T byteArrayToObject(byte[] bytes, Class<T> valueType) {
        T result = null;

        // A null array makes the stream constructor throw inside the resource clause, which the
        // broad catch below also handles, so null input yields null.
        try (
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes)
        ) {
            result = BSON_MAPPER.readValue(byteArrayInputStream, valueType);
        } catch (Exception e) {
            LOGGER.error("'BsonMapper' failed to map byte array to object with type '{}' and exception: '{}'", valueType.toString(), e.toString());
        }

        return result;
    }

    public static byte[] byteArrayFromBsonMessage(BsonMessage bsonMessage) {
        return objectToByteArray(bsonMessage);
    }

    /**
     * Returns null for bytes that cannot be read as a BsonMessage.
     */
    public static BsonMessage bsonMessageFromByteArray(byte[] bytes) {
        return byteArrayToObject(bytes, BsonMessage.class);
    }

}

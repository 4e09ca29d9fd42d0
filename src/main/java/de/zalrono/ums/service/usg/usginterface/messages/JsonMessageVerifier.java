package de.zalrono.ums.service.usg.usginterface.messages;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JsonMessageVerifier {
    /**
     * Configured once in the static block before first use, then shared by all callers.
     */
    private static final ObjectMapper JSON_MAPPER =
            new ObjectMapper();

    static {
        JSON_MAPPER.configure(
                DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        JSON_MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }


    /**
     * Check if a given json string is valid.
     * This will trigger the very expensive parsing of a json string because 
     * a valid json string CAN be as trivial as '3' but the most as almost unbounded complex document.
     */
    public static boolean isValidJson(final String jsonData) {
        try {
            // Only whether parsing succeeds matters; the tree is discarded. Jackson parse errors
            // are IOExceptions, so malformed input returns false.
            JSON_MAPPER.readTree(jsonData);
            return true;
        } catch (final IOException ioexception) {
            return false;
        }
    }
}

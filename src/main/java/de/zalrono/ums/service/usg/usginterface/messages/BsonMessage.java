/*
 * Holds one JSON text for Jackson serialization. The one-argument constructor checks the text with
 * JsonMessageVerifier.isValidJson and rejects text that does not parse. Null passes through
 * unchecked, and the no-argument constructor leaves the field null.
 */
package de.zalrono.ums.service.usg.usginterface.messages;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * BsonMessage wraps a string with a json format.
 */
@JsonPropertyOrder({"dtoInJsonFormat"})
public class BsonMessage {

    private String dtoInJsonFormat;

    public BsonMessage() {
    }

    public String getDtoInJsonFormat() {
        return dtoInJsonFormat;
    }

    public BsonMessage(final String dtoInJsonFormat) {
        this.dtoInJsonFormat = validateJsonObject(dtoInJsonFormat);
    }

    // Null returns null before any parsing; non-null text Jackson cannot read, such as "{a",
    // raises IllegalArgumentException quoting the text.
    private static String validateJsonObject(final String dtoInJsonFormat) throws IllegalArgumentException {
        if (dtoInJsonFormat != null) {
            if (JsonMessageVerifier.isValidJson(dtoInJsonFormat)) {
                return dtoInJsonFormat;
            } else {
                throw new IllegalArgumentException(
                        "Passed string is NOT a valid JSON object. String: '" + dtoInJsonFormat + "'.");
            }
        } else {
            return null;
        }
    }
}

/*
 * Jackson deserializer that turns a date-time string in a fixed month-first, 12-hour format into a
 * LocalDateTime without zone information.
 */
package de.zalrono.ums.service.usg.usginterface.utils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class WS1DateTimeDeserializer extends StdDeserializer<LocalDateTime> {
    /**
     * Uses a 12-hour clock with the English AM/PM marker that WS1 sends. For example,
     * "03/07/2021 02:05:09 PM" becomes 14:05:09.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);

    public WS1DateTimeDeserializer() {
        super(LocalDateTime.class);
    }

    @Override
    public LocalDateTime deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        String dateTime = jsonParser.getText();
        // Parses the current token's text as is. Text that does not match the pattern throws
        // DateTimeParseException, so the read fails instead of leaving the field null.
        return formatter.parse(dateTime, LocalDateTime::from);
    }
}

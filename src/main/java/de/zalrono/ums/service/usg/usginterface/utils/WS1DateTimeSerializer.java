/*
 * Turns a LocalDateTime into the month/day/year, 12-hour text that WS1 uses, which Jackson writes
 * as a JSON string.
 */
package de.zalrono.ums.service.usg.usginterface.utils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Writes the pattern that {@link WS1DateTimeDeserializer} reads.
 */
public class WS1DateTimeSerializer extends StdSerializer<LocalDateTime> {

    /**
     * hh with a gives a 12-hour clock with a marker, and Locale.ENGLISH fixes that marker to AM or
     * PM whatever the default locale is. For example, 14:07:09 is written as 02:07:09 PM, and
     * fractions of a second are dropped.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);

    public WS1DateTimeSerializer() {
        super(LocalDateTime.class);
    }

    @Override
    public void serialize(LocalDateTime value, JsonGenerator generator, SerializerProvider provider) throws IOException {
        generator.writeString(formatter.format(value));
    }
}

/*
 * Translates between command types and their wire strings. @JsonValue writes the string, and
 * fromString reads it back through a lookup table filled once when the class loads.
 */
package de.zalrono.ums.unifiedprotocol.data.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum CommandType {

    UMS_DEVICE_REQUEST("u2d_request"),
    UMS_DEVICE_RESPONSE("u2d_response"),
    DEVICE_UMS_REQUEST("d2u_request"),
    DEVICE_UMS_RESPONSE("d2u_response"),
    UNKNOWN("");

    private final String commandTypeString;

    /**
     * Keyed by wire string. Because UNKNOWN is registered under "", an empty string resolves to
     * UNKNOWN.
     */
    private static final Map<String, CommandType> lookup = new HashMap<>();
    static {
        for(CommandType commandType : EnumSet.allOf(CommandType.class)) {
            lookup.put(commandType.getCommandType(), commandType);
        }
    }

    CommandType(String commandTypeString) {
        this.commandTypeString = commandTypeString;
    }

    @JsonValue
    public String getCommandType() {
        return commandTypeString;
    }

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static CommandType fromString(String commandTypeString) {
        // For example, "d2u_request" gives DEVICE_UMS_REQUEST, while "u2d" or null finds no key
        // and falls back to UNKNOWN.
        return lookup.getOrDefault(commandTypeString, UNKNOWN);
    }

}

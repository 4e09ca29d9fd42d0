/*
 * Command outcome read from JSON by exact constant name, with any unrecognised string mapped to
 * UNKNOWN rather than failing.
 */
package de.zalrono.ums.unifiedprotocol.data.dto;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum CommandStatus {

    SUCCESS,
    FAILED,
    UNKNOWN;

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static CommandStatus fromString(String value) {
        try {
            // The match is case-sensitive, so "success" yields UNKNOWN.
            return CommandStatus.valueOf(value);
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }
}

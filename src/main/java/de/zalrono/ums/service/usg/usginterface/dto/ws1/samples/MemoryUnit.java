/*
 * Maps integer memory unit codes to named units in both directions for Jackson, serializing each
 * unit as its code and reading codes back through forValue.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1.samples;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum MemoryUnit {
    UNKNOWN(0),
    BYTES(8),
    KILOBYTES(9),
    MEGABYTES(10),
    GIGABYTES(11),
    TERABYTES(12);

    private final int value;

    @JsonCreator
    public static MemoryUnit forValue(int value) {
        for (MemoryUnit unit : MemoryUnit.values()) {
            if (unit.value == value) {
                return unit;
            }
        }
        // A code with no match, such as 7, yields null rather than UNKNOWN, which only code 0
        // produces.
        return null;
    }

    @JsonValue
    public int getValue() {
        return value;
    }
}

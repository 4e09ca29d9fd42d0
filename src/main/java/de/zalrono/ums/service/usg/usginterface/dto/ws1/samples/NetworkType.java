/*
 * Maps integer network type codes to named types in both directions for Jackson, serializing each
 * type as its code and reading codes back through forType.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1.samples;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum NetworkType {
    UNKNOWN(0),
    LAN(1),
    WIRELESS_LAN(2),
    ETHERNET(6),
    CELLULAR_2G_3G_4G(23),
    WIRELESS(71);

    private final int type;

    @JsonCreator
    public static NetworkType forType(int type) {
        for (NetworkType networkType : NetworkType.values()) {
            if (networkType.type == type) {
                return networkType;
            }
        }
        // A code with no match, such as 3, yields null rather than UNKNOWN, which only code 0
        // produces.
        return null;
    }

    @JsonValue
    public int getType() {
        return type;
    }
}

/*
 * Converts raw boot mode text into one of three modes, which Jackson writes out as each mode's
 * short name, with an empty string for UNKNOWN.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1.samples;

import com.fasterxml.jackson.annotation.JsonValue;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum BootMode {
    UEFI("Uefi"),
    BIOS("Bios"),
    UNKNOWN("");

    private final String name;

    @JsonValue
    public String getName() {
        return this.name;
    }


    public static BootMode parseBootMode(String bootMode) {
        // Matching is exact and case-sensitive, so "Bios" falls through to UNKNOWN; a null
        // argument throws NullPointerException.
        if (bootMode.equals("Secure Boot EFI")) {
            return UEFI;
        } else if (bootMode.equals("BIOS")) {
            return BIOS;
        } else {
            return UNKNOWN;
        }

    }

}

/*
 * Maps the version texts "1" and "2" to enum constants.
 */
package de.zalrono.ums.service.usg.usginterface.messages;

import java.util.Arrays;

public enum MessageProtocolVersionHttp {

    VERSION_1("1"),
    VERSION_2("2");

    private String versionText;

    MessageProtocolVersionHttp(String versionText) {
        this.versionText = versionText;
    }

    public String getVersionText() {
        return versionText;
    }

    // Falls back to VERSION_1 for unknown version texts
    public static MessageProtocolVersionHttp versionOf(String versionText) {
        // Compares the input with each constant's text using equals; for example "2" gives
        // VERSION_2, while null or "3" matches nothing and gives the fallback.
        return Arrays.stream(values())
                .filter(messageVersion -> messageVersion.getVersionText().equals(versionText))
                .findAny()
                .orElse(VERSION_1);
    }
}

package de.zalrono.ums.service.usg.usginterface.messages;

import java.util.Arrays;

/**
 * This enumeration defines the possible protocol versions when talking to the USG.
 */
public enum MessageProtocolVersion {
    VERSION_1("1"),
    VERSION_2("2"),
    VERSION_3("3");

    private String versionText;

    MessageProtocolVersion(final String versionText) {
        this.versionText = versionText;
    }

    public String getVersionText() {
        return this.versionText;
    }

    public static MessageProtocolVersion versionOf(String versionText) {
        // Unknown or null text never fails: it falls back to VERSION_2, so versionOf("4") returns
        // VERSION_2. Matching is exact string equality.
        return Arrays.stream(MessageProtocolVersion.values())
                .filter(messageVersion -> messageVersion.getVersionText().equals(versionText))
                .findAny()
                .orElse(VERSION_2); //default of default
    }
}

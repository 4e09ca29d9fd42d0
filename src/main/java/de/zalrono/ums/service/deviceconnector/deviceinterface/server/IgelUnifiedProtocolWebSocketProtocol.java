/*
 * Lists the supported websocket subprotocols, each with its protocol string and a version number
 * derived from that string.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.server;

import org.springframework.util.StringUtils;

public enum IgelUnifiedProtocolWebSocketProtocol {
    IGEL_UNIFIED_PROTOCOL_V1("igel-unified-protocol.v1");


    private String protocolString;
    private int version;

    IgelUnifiedProtocolWebSocketProtocol(String protocolString) {
        this.protocolString = protocolString;
        // Spring's split cuts at the first dot only and the leading letter is then dropped, so a
        // string ending in ".v1" gives version 1; the string must contain a dot followed by one
        // letter and digits.
        this.version = Integer.valueOf(getVersionString().substring(1));
    }

    public String getProtocolString() {
        return protocolString;
    }

    public int getVersion() {
        return version;
    }

    private String getVersionString() {
        String[] parts = StringUtils.split(this.protocolString, ".");
        if (parts != null && parts.length > 1) {
            return parts[parts.length - 1];
        } else {
            return "";
        }
    }
}

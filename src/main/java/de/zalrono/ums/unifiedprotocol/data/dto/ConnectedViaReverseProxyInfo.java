/*
 * Parses a reverse-proxy connection flag from text by trimmed constant name. Blank or unmatched
 * input yields UNKNOWN.
 */
package de.zalrono.ums.unifiedprotocol.data.dto;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public enum ConnectedViaReverseProxyInfo {
    UNKNOWN,
    CONNECTED_VIA_REVERSE_PROXY,
    NOT_CONNECTED_VIA_REVERSE_PROXY;

    public static ConnectedViaReverseProxyInfo valueOfReverseProxyConnectionInfo(final String reverseProxyConnectionInfo) {
        // A null or whitespace-only value returns UNKNOWN without logging.
        if (reverseProxyConnectionInfo == null || reverseProxyConnectionInfo.trim().isEmpty()) {
            return UNKNOWN;
        }

        try {
            // Trimming lets " CONNECTED_VIA_REVERSE_PROXY " match, but case must still be exact.
            return ConnectedViaReverseProxyInfo.valueOf(reverseProxyConnectionInfo.trim());
        } catch (IllegalArgumentException e) {
            // Logs the untrimmed original value.
            log.warn("Unknown reverse proxy connection info: " + reverseProxyConnectionInfo);
            return UNKNOWN;
        }
    }
}

/*
 * Plain enum of connection states with no lenient string parser.
 */
package de.zalrono.ums.unifiedprotocol.data.dto;

public enum IcgUmsConnectionState {

    CONNECTED,
    DISCONNECTED,
    UNKNOWN

}

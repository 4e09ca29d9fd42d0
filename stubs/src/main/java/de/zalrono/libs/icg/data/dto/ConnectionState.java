/*
 * Stand-in for the maker's ICG data library (de.zalrono.libs.icg.data), which no public registry
 * serves: only the members that this program calls.
 */
package de.zalrono.libs.icg.data.dto;

/** Connection state of a device websocket, as reported to the UMS. */
public enum ConnectionState {
    CONNECTED,
    DISCONNECTED
}

/*
 * Stand-in for the maker's ICG data library (de.zalrono.libs.icg.data), which no public registry
 * serves: only the members that this program calls.
 */
package de.zalrono.libs.icg.data.dto;

/** State of a UMS connection to this gateway. */
public enum ManagementWsConnectionState {
    CONNECTED,
    DISCONNECTED
}

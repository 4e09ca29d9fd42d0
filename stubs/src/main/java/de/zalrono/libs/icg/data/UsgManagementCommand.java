/*
 * Stand-in for the maker's ICG data library (de.zalrono.libs.icg.data), which no public registry
 * serves: only the members that this program calls.
 */
package de.zalrono.libs.icg.data;

import com.fasterxml.jackson.annotation.JsonCreator;

/** The commands of the management websocket; a name this side does not know reads as UNKNOWN. */
public enum UsgManagementCommand {
    UPDATETCCONNECTIONSTATE,
    CREATEPORTFORWARDINGEVENT,
    DELETEPORTFORWARDINGEVENT,
    GETREVOKEDCERTFINGERPRINTS,
    SENDLOGMESSAGES,
    UMSDISCOVERY,
    ESTGETCACERTS,
    ESTENROLL,
    ESTREENROLL,
    SENDUMSVERSION,
    UNKNOWN;

    @JsonCreator
    public static UsgManagementCommand fromString(String name) {
        for (UsgManagementCommand command : values()) {
            if (command.name().equalsIgnoreCase(name)) {
                return command;
            }
        }
        return UNKNOWN;
    }
}

/*
 * Command kinds, mirroring the action kinds but adding NONE and DEVICE_SYNC and prefixing install,
 * reinstall and remove with PROFILES.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1;

public enum WS1CommandType {
    /**
     * NONE is declared first, so its ordinal is zero.
     */
    NONE,
    SHUTDOWN,
    REBOOT,
    SUSPEND,
    WAKEUP,
    UPDATE_FIRMWARE,
    UPDATE_IN_SHUTDOWN,
    QUERY_LICENSE_INFORMATION,
    QUERY_RUNTIME_INFORMATION,
    QUERY_DEVICE_INFORMATION,
    SEND_MESSAGE,
    ENTERPRISE_WIPE,
    DEVICE_WIPE,
    DEVICE_SYNC,
    PROFILES_INSTALL,
    PROFILES_RE_INSTALL,
    PROFILES_REMOVE
    ;
}

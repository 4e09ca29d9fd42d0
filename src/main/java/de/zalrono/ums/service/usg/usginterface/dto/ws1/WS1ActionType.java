/*
 * Names each action kind, from power and firmware steps through queries, messages and wipes to
 * install, remove and reinstall.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1;

public enum WS1ActionType {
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
    INSTALL,
    REMOVE,
    RE_INSTALL,
    /**
     * The lone semicolon ends the constant list; the enum declares no further members.
     */
    ;

}

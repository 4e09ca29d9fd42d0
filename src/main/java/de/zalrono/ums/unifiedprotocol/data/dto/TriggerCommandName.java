/*
 * Maps the wire names of device trigger commands to constants through a static table built once
 * from every constant's string. The lookups differ on an unlisted name. valueOfCommandName returns
 * null, fromString, which Jackson calls when reading JSON, returns UNKNOWN, and isTriggerCommand
 * returns false. When written to JSON, a constant becomes its wire string.
 */
package de.zalrono.ums.unifiedprotocol.data.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum TriggerCommandName {

    REBOOT("reboot"),
    SHUTDOWN("shutdown"),
    SUSPEND("suspend"),
    RESET_TO_FACTORY_DEFAULTS("resettofactorydefaults"),
    UPDATE("update"),
    UPDATE_ON_SHUTDOWN("updateonshutdown"),
    PULLSYSINFO("pullsysinfo"),
    PUSHSETTINGS("pushsettings"),
    PULL_SUPPORT_INFO("pullsupportinfo"),
    TCRELEASE("tcrelease"),
    PORTFORWARDING("portforwarding"),
    SENDMESSAGE("sendmessage"),
    PULLASSETINFO("pullassetinfo"),
    PULLSETTINGS("pullsettings"),
    PULLRUNTIME("pullruntime"),
    REMOVELICENSES("removelicenses"),
    PULLLICENSEINFO("pulllicenseinfo"),
    PULLDEVICEATTRIBUTES("pulldeviceattributes"),
    GENERIC("generic"),
    PUSHLIBVIRTACTION("pushlibvirtaction"),
    WOLPROXY("wolproxy"),
    UNKNOWN("");

    private final String triggerCommandString;
    /**
     * Filled once by the static block. If two constants shared a wire string, the later one would
     * overwrite the earlier one.
     */
    private static final Map<String, TriggerCommandName> lookup = new HashMap<>();

    static {
        for (TriggerCommandName triggerCommandName : EnumSet.allOf(TriggerCommandName.class)) {
            lookup.put(triggerCommandName.triggerCommandString, triggerCommandName);
        }
    }

    TriggerCommandName(String triggerCommandName) {

        this.triggerCommandString = triggerCommandName;
    }

    @JsonValue
    public String getTriggerCommandName() {
        return this.triggerCommandString;
    }

    public static boolean isTriggerCommand(final String commandName) {

        TriggerCommandName command = lookup.get(commandName);
        // "reboot" gives true. A name missing from the table, which gives null, and UNKNOWN both
        // give false.
        return command != null && command != TriggerCommandName.UNKNOWN;
    }

    public static TriggerCommandName valueOfCommandName(final String triggerCommandName) {

        return lookup.get(triggerCommandName);
    }

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static TriggerCommandName fromString(final String triggerCommandName) {
        // Any unlisted string, and also null because HashMap accepts null keys, maps to UNKNOWN,
        // so reading JSON does not fail on new command names.
        return lookup.getOrDefault(triggerCommandName, TriggerCommandName.UNKNOWN);
    }

}

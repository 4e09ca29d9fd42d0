/*
 * Defines the protocol's command names as constants, each tied to a lowercase wire string that
 * Jackson writes through getCommandName and reads through fromString. A static map from wire
 * string to constant, built once when the class loads, backs all three lookups. They differ only
 * on a miss: fromString yields UNKNOWN, valueOfCommandName yields null, and isCommandName answers
 * false both for a miss and for UNKNOWN.
 */
package de.zalrono.ums.unifiedprotocol.data.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum CommandName {
    POSTCONNECT("postconnect"),
    PULLSETTINGS("pullsettings"),
    UPDATEDEVICEINFO("updatedeviceinfo"),
    REGISTERAPP("registerapp"),
    PUSHSETTINGS("pushsettings"),
    PUSHSYSINFO("pushsysinfo"),
    RECONNECTSYNC("reconnectsync"),
    PULLFILE("pullfile"),
    PULLAPPAUTHTOKEN("pullappauthtoken"),
    PUSHAPPSTATUS("pushappstatus"),
    REBOOT("reboot"),
    SHUTDOWN("shutdown"),
    SUSPEND("suspend"),
    RESET_TO_FACTORY_DEFAULTS("resettofactorydefaults"),
    PULLSYSINFO("pullsysinfo"),
    UPDATE("update"),
    UPDATE_ON_SHUTDOWN("updateonshutdown"),
    PULL_SUPPORT_INFO("pullsupportinfo"),
    TCRELEASE("tcrelease"),
    PORTFORWARDING("portforwarding"),
    SENDMESSAGE("sendmessage"),
    PULLRUNTIME("pullruntime"),
    PUSHRUNTIME("pushruntime"),
    SETJOBSTATE("setjobstate"),
    REMOVELICENSES("removelicenses"),
    PUSHLICENSEINFO("pushlicenseinfo"),
    PULLLICENSEINFO("pulllicenseinfo"),
    LOGMESSAGE("logmessage"),
    PULLUPGRADEINFORMATION("pullupgradeinformation"),
    PUSHDEVICEATTRIBUTES("pushdeviceattributes"),
    PULLDEVICEATTRIBUTES("pulldeviceattributes"),
    GENERIC("generic"),
    LOGTCUSERINFO("logtcuserinfo"),
    JOINAUTHSERVICE("joinauthservice"),
    PUSHCOMPLIANCESTATE("pushcompliancestate"),
    PUSHLIBVIRTDATA("pushlibvirtdata"),
    PULLLIBVIRTDATA("pulllibvirtdata"),
    PUSHLIBVIRTACTION("pushlibvirtaction"),
    WOLPROXY("wolproxy"),
    IBAUTHENTICATEUSER("ibauthenticateuser"),
    IBCHANGEUSERPASSWORD("ibchangeuserpassword"),
    PULLASSETINFO("pullassetinfo"),
    PUSHASSETINFO("pushassetinfo"),
    PUSHASSETINFOEVENTS("pushassetinfoevents"),
    ISSUECLIENTCERT("issueclientcert"),
    PULLUSERSETTINGS("pullusersettings"),
    /**
     * UNKNOWN's wire string is empty, so it is also the map entry for the key "": fromString("")
     * and valueOfCommandName("") both return UNKNOWN rather than a miss.
     */
    UNKNOWN("");//UNKNOWN is the default value if there is no lookup value

    public final String commandNameString;

    CommandName(String commandName) {
        this.commandNameString = commandName;
    }

    @JsonValue
    public String getCommandName() {
        return commandNameString;
    }

    /**
     * Declared before the static block that fills it, since static fields and blocks run in source
     * order, after all constants are built.
     */
    private static final Map<String, CommandName> lookup = new HashMap<>();

    //populate the lookup table on loading time
    static {
        for (CommandName c : EnumSet.allOf(CommandName.class))
            lookup.put(c.getCommandName(), c);
    }

    //This method can be used for testing the occurrence
    public static boolean isCommandName(final String commandName) {
        final CommandName command = lookup.get(commandName);
        // Excluding UNKNOWN makes the empty string count as no command, even though it is a key in
        // the map.
        return command != null && command != CommandName.UNKNOWN;
    }

    //Returns null if the command name is not known
    public static CommandName valueOfCommandName(final String commandName) {
        return lookup.get(commandName);
    }

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static CommandName fromString(final String commandName) {
        // A null or unmatched string, such as "Reboot" with its capital letter, falls back to
        // UNKNOWN, so JSON parsing does not fail on unlisted command names.
        return lookup.getOrDefault(commandName, CommandName.UNKNOWN);
    }
}

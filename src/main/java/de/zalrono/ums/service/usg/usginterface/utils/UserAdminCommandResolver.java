/*
 * A Jackson binding target that reads only the commandId field from a JSON command.
 */
package de.zalrono.ums.service.usg.usginterface.utils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Other JSON properties are skipped instead of failing deserialization, so a full command payload
 * can be read just for its commandId.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserAdminCommandResolver {

    private UserAdminCommandId commandId;


    public UserAdminCommandId getCommandId() {
        return commandId;
    }

    public void setCommandId(UserAdminCommandId commandId) {
        this.commandId = commandId;
    }
}

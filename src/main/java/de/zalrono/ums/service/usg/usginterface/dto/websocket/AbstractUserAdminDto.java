/*
 * Base for user admin commands: the constructor calls initCommandId so each subclass sets its
 * fixed command id before its own constructor body runs, and the setter can replace it later.
 */
package de.zalrono.ums.service.usg.usginterface.dto.websocket;

import de.zalrono.ums.service.usg.usginterface.utils.UserAdminCommandId;

/**
 * Base class for userAdminCommands
 */
abstract class AbstractUserAdminDto {
    UserAdminCommandId commandId;

    AbstractUserAdminDto() {
        initCommandId();
    }

    public UserAdminCommandId getCommandId() {
        return commandId;
    }

    public void setCommandId(UserAdminCommandId commandId) {
        this.commandId = commandId;
    }

    protected abstract void initCommandId();
}

/*
 * User admin command listing user names to log out; the base constructor calls initCommandId, so
 * every instance carries LOGOUT_USERS, the no-argument one too, with userNames then left null.
 */
package de.zalrono.ums.service.usg.usginterface.dto.websocket;

import de.zalrono.ums.service.usg.usginterface.utils.UserAdminCommandId;

import java.util.List;

/**
 * Command to logout an array of specified users from ICG
 */
public class LogoutUsersDto extends AbstractUserAdminDto {

    private List<String> userNames;

    public LogoutUsersDto(List<String> userNames) {
        this.userNames = userNames;
    }

    public LogoutUsersDto() {
    }

    @Override
    protected void initCommandId() {
        this.commandId = UserAdminCommandId.LOGOUT_USERS;
    }

    public List<String> getUserNames() {
        return userNames;
    }
}

/*
 * Data holder for the remove-users command: the subclass only pins the inherited command id and
 * adds the list of names.
 */
package de.zalrono.ums.service.usg.usginterface.dto.websocket;

import de.zalrono.ums.service.usg.usginterface.utils.UserAdminCommandId;

import java.util.List;

/**
 * Command to remove the named users from ICG
 */
public class UserAdminRemoveUsersDto extends AbstractUserAdminDto {

    /**
     * Null until setUsernames is called; the list is stored as given, not copied.
     */
    private List<String> usernames;

    public UserAdminRemoveUsersDto() {
    }

    @Override
    protected void initCommandId() {
        this.commandId = UserAdminCommandId.REMOVE_USERS;
    }

    public List<String> getUsernames() {
        return usernames;
    }

    public void setUsernames(List<String> usernames) {
        this.usernames = usernames;
    }
}

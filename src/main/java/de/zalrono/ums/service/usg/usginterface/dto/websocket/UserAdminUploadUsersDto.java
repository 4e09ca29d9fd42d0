/*
 * Carries a list of user credentials as an upload command, with its command id fixed to
 * UPLOAD_USERS through the initCommandId hook of AbstractUserAdminDto.
 */
package de.zalrono.ums.service.usg.usginterface.dto.websocket;

import de.zalrono.ums.service.usg.usginterface.dto.rest.UserCredentialsDto;
import de.zalrono.ums.service.usg.usginterface.utils.UserAdminCommandId;

import java.util.List;

public class UserAdminUploadUsersDto extends AbstractUserAdminDto {

    private List<UserCredentialsDto> userCredentialsAuthorities;

    public List<UserCredentialsDto> getUserCredentialsAuthorities() {
        return userCredentialsAuthorities;
    }

    public void setUserCredentialsAuthorities(List<UserCredentialsDto> userCredentialsAuthorities) {
        this.userCredentialsAuthorities = userCredentialsAuthorities;
    }

    /**
     * Overrides the base hook that sets the inherited commandId; subclasses override it again to
     * send a different command with the same payload.
     */
    @Override
    protected void initCommandId() {
        commandId = UserAdminCommandId.UPLOAD_USERS;
    }
}

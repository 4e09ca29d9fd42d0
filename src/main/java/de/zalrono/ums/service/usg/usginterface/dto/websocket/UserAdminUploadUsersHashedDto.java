/*
 * Sends the same credential list as UserAdminUploadUsersDto, but tagged with the
 * UPLOAD_USERS_HASHED command id.
 */
package de.zalrono.ums.service.usg.usginterface.dto.websocket;

import de.zalrono.ums.service.usg.usginterface.utils.UserAdminCommandId;

public class UserAdminUploadUsersHashedDto extends UserAdminUploadUsersDto {

    @Override
    protected void initCommandId() {
        commandId = UserAdminCommandId.UPLOAD_USERS_HASHED;
    }
}

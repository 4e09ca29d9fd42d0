/*
 * Carries out user administration commands from the UMS. Each message is decoded from BSON to JSON
 * and first read as a UserAdminCommandResolver to get its command id. callService then decodes the
 * original bytes again into the DTO for that command and calls UserAdminService, or
 * ConnectionService for logouts. The headers are used only for logging, and parse failures are
 * logged rather than thrown.
 */
package de.zalrono.ums.service.usg.usginterface.controller.websocket;

import de.zalrono.ums.service.usg.security.properties.USGProperties;
import de.zalrono.ums.service.usg.security.service.UserAdminService;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.LogoutUsersDto;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.UserAdminRemoveUsersDto;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.UserAdminUploadUsersDto;
import de.zalrono.ums.service.usg.usginterface.messages.BsonMessage;
import de.zalrono.ums.service.usg.usginterface.messages.UsgStompHeaders;
import de.zalrono.ums.service.usg.usginterface.service.ConnectionService;
import de.zalrono.ums.service.usg.usginterface.utils.JsonUtils;
import de.zalrono.ums.service.usg.usginterface.utils.UserAdminCommandId;
import de.zalrono.ums.service.usg.usginterface.utils.UserAdminCommandResolver;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.stereotype.Controller;

@Controller
public class UserAdminController {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserAdminController.class);

    private UserAdminService userAdminService;
    private ConnectionService connectionService;
    private USGProperties usgProperties;

    @Autowired
    public UserAdminController(UserAdminService userAdminService,
                               ConnectionService connectionService,
                               USGProperties usgProperties) {
        this.userAdminService = userAdminService;
        this.connectionService = connectionService;
        this.usgProperties = usgProperties;
    }

    @MessageMapping("/ums/user")
    public void userAdministration(StompHeaderAccessor stompHeaderAccessors, byte[] bytes) {
        UsgStompHeaders usgStompHeaders = new UsgStompHeaders(stompHeaderAccessors, usgProperties.getUsgId());
        LOGGER.debug("Received message with \'UserAdminCommandId\' from UMS with origin: \'{}\' and recipient: \'{}\'", usgStompHeaders.getOrigin(), usgStompHeaders.getRecipient());

        // catches the 'UserAdminCommandResolver' dto
        BsonMessage bsonMessage = JsonUtils.bsonMessageFromByteArray(bytes);
        String jsonString = bsonMessage.getDtoInJsonFormat();

        try {
            // Only the command id is used from this first mapping; the full DTO is built later
            // from the raw bytes, not from this JSON string.
            UserAdminCommandResolver commandResolver = JsonUtils.jsonStringToObject(jsonString, UserAdminCommandResolver.class);

            callService(commandResolver.getCommandId(), bytes);
        } catch (IOException e) {
            LOGGER.error("Failed to parse \'UserAdminCommandResolver\' data from json.", e);
        }
    }

    private void callService(UserAdminCommandId commandID, byte[] data) {
        // A switch on a null id throws a NullPointerException. An id without a case here leaves
        // the switch with nothing done and nothing logged.
        switch (commandID) {

            case REMOVE_USERS: {
                UserAdminRemoveUsersDto removeUsersDto = convertToDto(data, UserAdminRemoveUsersDto.class);
                userAdminService.removeUsers(removeUsersDto);
                break;
            }
            // This method treats both upload variants alike: the same DTO type and the same
            // service call.
            case UPLOAD_USERS:
            case UPLOAD_USERS_HASHED: {
                UserAdminUploadUsersDto uploadUsersDto = convertToDto(data, UserAdminUploadUsersDto.class);
                userAdminService.uploadUsers(uploadUsersDto);
                break;
            }
            case LOGOUT_USERS: {
                // If conversion failed, logoutUsersDto is null and getUserNames throws. In the
                // other cases, a null DTO is passed to the service as it is.
                LogoutUsersDto logoutUsersDto = convertToDto(data, LogoutUsersDto.class);
                connectionService.logoutUsers(logoutUsersDto.getUserNames());
                break;
            }
        }
    }

    /**
     * Decodes the BSON bytes and maps the JSON onto the given type, returning null when mapping
     * throws an IOException. Only the exception message is logged, without the stack trace.
     */
    private static <T> T convertToDto(byte[] bytes, Class<T> type) {
        BsonMessage bsonMessage = JsonUtils.bsonMessageFromByteArray(bytes);
        String jsonString = bsonMessage.getDtoInJsonFormat();
        T dto = null;

        try {
            dto = JsonUtils.jsonStringToObject(jsonString, type);
        } catch (IOException e) {
            LOGGER.error(e.getLocalizedMessage());
        }

        return dto;
    }
}

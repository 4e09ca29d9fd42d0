package de.zalrono.ums.service.usg.usginterface.dto.websocket;

/**
 * Message send to INFO component to logout specified user
 * {"method":"INFO_SERVICE_LOGOUT","parameters":{"userID":"123401"}}
 * {"userName":"123401"}
 */
public class LogoutDto {

    private String userName;

    /**
     * There is no no-argument constructor; each instance carries exactly one user name, serialized
     * as "userName".
     */
    public LogoutDto(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}

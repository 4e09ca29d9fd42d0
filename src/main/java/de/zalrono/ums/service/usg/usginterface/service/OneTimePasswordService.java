package de.zalrono.ums.service.usg.usginterface.service;

import de.zalrono.ums.service.usg.usginterface.authentication.UserCredentials;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.FirstAuthDeviceType;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.FirstAuthResponseDto;

import java.security.Principal;

/**
 * Looks up and handles once-time-passwords
 */
public interface OneTimePasswordService {

    /**
     * Consumes a one-time-password and remotely re auth the client
     *
     * @param gatewayService used to send the reauth request to the client
     * @param oneTimePassword the once time password
     * @param userName of the client
     * @param principal used to identify the destination
     * @param deviceType
     * @return found credentials or null otherwise
     */
    UserCredentials consumeOneTimePasswordClient(GatewayService gatewayService, String oneTimePassword, String userName, Principal principal, FirstAuthDeviceType deviceType);

    /**
     * Consumes a one-time-password and do the authentication session for the UMS with the
     * user name and the password.
     * @param oneTimePassword the one time password of the UMS
     * @param adminUser the usage UMS user name
     * @return password
     */
	String consumeOneTimePassword(String oneTimePassword, String adminUser);

	/**
	 * Consumes a One Time Password for the the first auth response of a remote correct
	 *
	 * @param firstAuthResponseDto
	 * @return the status for the one time password
	 */
	boolean consumeOneTimePasswordResponseClient(FirstAuthResponseDto firstAuthResponseDto);
}

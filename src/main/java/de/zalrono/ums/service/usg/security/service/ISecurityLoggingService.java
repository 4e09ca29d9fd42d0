/*
 * Declares the audit log calls for uploads, added UMS users and login outcomes. Each method names
 * the affected user except the two OTP calls, which take no argument.
 */
package de.zalrono.ums.service.usg.security.service;

import de.zalrono.ums.service.usg.usginterface.dto.websocket.UserAdminUploadUsersDto;

import java.security.Principal;

/**
 * The interface provide methods to safe logging of security information.
 */
public interface ISecurityLoggingService {
	void logFileUpload(Principal principal, String fileName, long fileSize);

	/**
	 * Same arguments as logFileUpload, used for temporary uploads.
	 */
	void logTempFileUpload(Principal principal, String fileName, long fileSize);

	void logFirstAuthenticationUMS(String providedUmsUserName);

	void logAddUMSUser(Principal principal, String providedUmsUserName);

	void logUploadUsers(Principal principal, UserAdminUploadUsersDto users);

	void logSuccessfullyBasicAuth(String user);

	void logUnsuccessfullyBasicAuth(String user);

	/**
	 * No user is passed, so callers cannot attach a name to OTP outcomes.
	 */
	void logSuccessfullyOTP();

	void logUnsuccessfullyOTP();
}

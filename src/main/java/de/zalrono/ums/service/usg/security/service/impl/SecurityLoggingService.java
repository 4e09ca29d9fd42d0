/*
 * Writes security audit messages to the logger named security.logging. Each message is prefixed
 * with [ICG:<id>], where the id comes from usgProperties.getUsgId(). Every method first asks
 * SecurityLoggingLookup.isActive() and writes nothing when it returns false, so the check happens
 * per call and not at construction. The constructor builds the prefix once and stores it in a
 * static field that all instances read.
 */
package de.zalrono.ums.service.usg.security.service.impl;

import de.zalrono.ums.service.usg.security.properties.USGProperties;
import de.zalrono.ums.service.usg.security.service.ISecurityLoggingService;
import de.zalrono.ums.service.usg.security.utils.SecurityLoggingLookup;
import de.zalrono.ums.service.usg.usginterface.dto.rest.UserCredentialsDto;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.UserAdminUploadUsersDto;

import java.security.Principal;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The class is a service to provide methods to safe logging of security information.
 * Logging only happens while the security logging lookup is active.
 */
@Service
public class SecurityLoggingService implements ISecurityLoggingService {

	/**
	 * A logger looked up by name instead of by class, so the logging configuration can route these
	 * messages on their own.
	 */
	private static final Logger securityLogging = LoggerFactory.getLogger("security.logging");

	private final SecurityLoggingLookup securityLoggingLookup;

	private static final String LOG_PREFIX = "[ICG:%s]";
	/**
	 * Static, yet written by each constructor call, so all instances share the prefix that was
	 * built last.
	 */
	private static String logPrefixWithIdentifier;

	@Autowired
	public SecurityLoggingService(SecurityLoggingLookup securityLoggingLookup, USGProperties usgProperties) {
		this.securityLoggingLookup = securityLoggingLookup;
		// Example: a USG id of 7 gives the prefix [ICG:7].
		SecurityLoggingService.logPrefixWithIdentifier = String.format(LOG_PREFIX, usgProperties.getUsgId());
	}

	@Override
	public void logFileUpload(Principal principal, String fileName, long fileSize) {
		// Queried on every call rather than cached, so a change in the lookup's state applies from
		// the next message on.
		if (securityLoggingLookup.isActive()) {
			// principal.getName() is only evaluated inside the guard, so a null principal is not
			// touched while logging is inactive.
			securityLogging.info(String.format("%s User %s uploaded file with name %s, size of file is %s bytes.", logPrefixWithIdentifier,
				principal.getName(), fileName, fileSize));
		}
	}

	@Override
	public void logTempFileUpload(Principal principal, String fileName, long fileSize) {
		if (securityLoggingLookup.isActive()) {
			securityLogging.info(String.format("%s User %s uploaded temp file with name %s, size of file is %s bytes.", logPrefixWithIdentifier,
				principal.getName(), fileName, fileSize));
		}
	}

	@Override
	public void logFirstAuthenticationUMS(String providedUmsUserName) {
		if (securityLoggingLookup.isActive()) {
			securityLogging.info(String.format("%s First login for UMS username %s.", logPrefixWithIdentifier, providedUmsUserName));
		}
	}

	@Override
	public void logAddUMSUser(Principal principal, String providedUmsUserName) {
		if (securityLoggingLookup.isActive()) {
			securityLogging.info(String.format("%s User %s added UMS user: %s.", logPrefixWithIdentifier, principal.getName(), providedUmsUserName));
		}
	}

	@Override
	public void logUploadUsers(Principal principal, UserAdminUploadUsersDto users) {
		if (securityLoggingLookup.isActive()) {
			// Joins the user names of all uploaded credentials with commas, and passwords are left
			// out. Example: users u1 and u2 give u1,u2, and an empty list gives an empty name
			// part.
			securityLogging.info(String.format("%s User %s uploaded following users: %s.", logPrefixWithIdentifier, principal.getName(),
				users.getUserCredentialsAuthorities().stream().map(UserCredentialsDto::getUserName).collect(Collectors.joining(","))));
		}
	}

	@Override
	public void logSuccessfullyBasicAuth(String user) {
		if (securityLoggingLookup.isActive()) {
			// The user string is logged exactly as the caller passes it, including for failed
			// logins.
			securityLogging.info(String.format("%s User %s successfully logged in.", logPrefixWithIdentifier, user));
		}
	}

	@Override
	public void logUnsuccessfullyBasicAuth(String user) {
		if (securityLoggingLookup.isActive()) {
			securityLogging.info(String.format("%s Login failed for user %s.", logPrefixWithIdentifier, user));
		}
	}

	@Override
	public void logSuccessfullyOTP() {
		if (securityLoggingLookup.isActive()) {
			// No user name reaches the two OTP methods, so the message carries only the prefix and
			// the outcome.
			securityLogging.info(String.format("%s OTP/Auth token login successful.", logPrefixWithIdentifier));
		}
	}

	@Override
	public void logUnsuccessfullyOTP() {
		if (securityLoggingLookup.isActive()) {
			securityLogging.info(String.format("%s OTP/Auth token login unsuccessful.", logPrefixWithIdentifier));
		}
	}
}

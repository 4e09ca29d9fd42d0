package de.zalrono.ums.service.usg.usginterface.service;

import java.security.Principal;

/**
 * sendUserDisconnected2UMS takes varargs, so one call may report several thin client names, or
 * none.
 */
public interface StatusService {

	/**
	 * sends thin client connector isAlive status to the ums
	 * @param principal - identify correct thin Client
	 */
	void sendStatus(Principal principal);

	/**
	 * send information about disconnected thin client user to UMS
	 * @param tcUserNames - usernames of the disconnected thin clients
	 */
	void sendUserDisconnected2UMS(String... tcUserNames);

}

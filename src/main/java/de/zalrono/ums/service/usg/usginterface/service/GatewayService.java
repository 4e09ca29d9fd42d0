package de.zalrono.ums.service.usg.usginterface.service;

import de.zalrono.ums.service.usg.usginterface.messages.UsgStompHeaders;

import java.security.Principal;

/**
 * Both methods take the same headers, payload and principal; only the destination differs: a UMS
 * of the session, or a thin client over an ICG connection.
 */
public interface GatewayService {

	/**
	 * Sends the {@link UsgStompHeaders} and the payload byte to a UMS of the usersesssion
	 * 
	 * @param headers {@link UsgStompHeaders} to send
	 * @param payload byte array of payload
	 * @param userSession {@link Principal} to identify the destination
	 */
	void sendMessageToUms(UsgStompHeaders headers, byte[] payload, Principal userSession);
	
	/**
	 * Sends the {@link UsgStompHeaders} and the payload byte to a Thin Client using an ICG connection
	 * 
	 * @param headers {@link UsgStompHeaders} to send
	 * @param payload byte array of payload
	 * @param userSession {@link Principal} to identify the destination
	 */
	void sendMessageToThinClient(UsgStompHeaders headers, byte[] payload, Principal userSession);
}

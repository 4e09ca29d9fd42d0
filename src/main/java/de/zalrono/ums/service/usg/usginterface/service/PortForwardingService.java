package de.zalrono.ums.service.usg.usginterface.service;

import de.zalrono.ums.service.usg.usginterface.messages.UsgStompHeaders;

import java.security.Principal;

/**
 * Same headers, payload and principal shape as GatewayService; the principal selects the
 * destination.
 */
public interface PortForwardingService {

  /**
   * Sends the {@link UsgStompHeaders} and the payload byte to handle the Port Forwarding process
   * 
   * @param headers
   *          {@link UsgStompHeaders} to send
   * @param payload
   *          byte array of payload
   * @param userSession
   *          {@link Principal} to identify the destination
   */
  void initTCPortForwarding(UsgStompHeaders headers, byte[] payload, Principal userSession);
}

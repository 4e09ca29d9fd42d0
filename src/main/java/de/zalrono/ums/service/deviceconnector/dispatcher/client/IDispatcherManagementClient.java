/*
 * Declares the client contract for reporting TC connection states, port-forwarding events and log
 * messages to the management side, and for fetching revoked certificate fingerprints and unit
 * discovery data from it. Connection-state calls carry the connector process id alongside the
 * states.
 */
package de.zalrono.ums.service.deviceconnector.dispatcher.client;

import de.zalrono.libs.icg.data.dto.TCConnectionStateDto;
import de.zalrono.ums.service.deviceconnector.dispatcher.exception.InternalServerErrorException;
import de.zalrono.ums.service.deviceconnector.dispatcher.exception.UnauthorizedException;
import de.zalrono.ums.unifiedprotocol.data.dto.PortforwardingEventDto;
import de.zalrono.unifiedlogging.api.dto.CreateLogMessageDto;

import java.util.List;

public interface IDispatcherManagementClient {

  void sendTCConnectionStatesWithDisconnect(String connectorProcessId, List<TCConnectionStateDto> connectionState);

  void sendTCConnectionStates(String connectorProcessId, List<TCConnectionStateDto> connectionState);

  void sendTCConnectionState(String connectorProcessId, TCConnectionStateDto connectionState);

  void sendCreatePortforwardingEvent(PortforwardingEventDto eventDto) throws InternalServerErrorException;

  void sendDeletePortforwardingEvent(String eventId);

  /**
   * Only this fetch, port-forwarding creation and the discovery lookup declare exceptions in their
   * signatures.
   */
  List<String> getAllRevokedCertificateFingerprints() throws InternalServerErrorException;

  void sendLogMessages(List<CreateLogMessageDto> logMessages);

  /**
   * Returns discovery information as raw bytes, so decoding is left to the caller, who also
   * supplies the authorization header.
   */
  byte[] getUMSDiscoveryInformation(final String unitId, final String authHeader) throws UnauthorizedException, InternalServerErrorException;
}

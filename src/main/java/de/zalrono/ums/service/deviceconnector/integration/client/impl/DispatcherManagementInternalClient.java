/*
 * Adapts the dispatcher management client interface to the in-process USG dispatcher management
 * service, so every call is a direct delegation with no network hop of its own. All three
 * connection-state methods end in the one list-based sendTCConnectionStates call, and a single
 * state is wrapped in a one-element list. Nothing is caught, so whatever the service throws
 * reaches the caller unchanged. The only state is the service reference.
 */
package de.zalrono.ums.service.deviceconnector.integration.client.impl;

import de.zalrono.libs.icg.data.dto.TCConnectionStateDto;
import de.zalrono.ums.service.deviceconnector.dispatcher.client.IDispatcherManagementClient;
import de.zalrono.ums.service.deviceconnector.dispatcher.exception.InternalServerErrorException;
import de.zalrono.ums.service.deviceconnector.dispatcher.exception.UnauthorizedException;
import de.zalrono.ums.service.usg.management.service.IUsgDispatcherManagementService;
import de.zalrono.ums.unifiedprotocol.data.dto.PortforwardingEventDto;
import de.zalrono.unifiedlogging.api.dto.CreateLogMessageDto;

import java.util.List;

/**
 * Implementation of the {@link IDispatcherManagementClient} for the device-connector.
 * Every call goes in-process to the USG dispatcher management service, which sends it to the UMS
 * over the management websocket.
 */
public class DispatcherManagementInternalClient implements IDispatcherManagementClient {

    private final IUsgDispatcherManagementService dispatcherManagementService;

    public DispatcherManagementInternalClient(IUsgDispatcherManagementService dispatcherManagementService) {
        this.dispatcherManagementService = dispatcherManagementService;
    }

    @Override
    public void sendTCConnectionStatesWithDisconnect(String connectorProcessId, List<TCConnectionStateDto> connectionState) {
        // The full list of connected units goes out as the same state update.
        dispatcherManagementService.sendTCConnectionStates(connectorProcessId, connectionState);
    }

    @Override
    public void sendTCConnectionStates(String connectorProcessId, List<TCConnectionStateDto> connectionState) {
        dispatcherManagementService.sendTCConnectionStates(connectorProcessId, connectionState);
    }

    @Override
    public void sendTCConnectionState(String connectorProcessId, TCConnectionStateDto connectionState) {
        // List.of rejects a null element, so a null state throws NullPointerException here before
        // the service is called.
        dispatcherManagementService.sendTCConnectionStates(connectorProcessId, List.of(connectionState));
    }

    @Override
    public void sendCreatePortforwardingEvent(PortforwardingEventDto eventDto) throws InternalServerErrorException {
        dispatcherManagementService.sendCreatePortforwardingEvent(eventDto);
    }

    @Override
    public void sendDeletePortforwardingEvent(String eventId) {
        // Deletion sends only the event id, whereas creation carries the full event.
        dispatcherManagementService.sendDeletePortforwardingEvent(eventId);
    }

    @Override
    public List<String> getAllRevokedCertificateFingerprints() throws InternalServerErrorException {
        // The list is returned exactly as the service gives it, with no filtering.
        return dispatcherManagementService.getAllRevokedCertificateFingerprints();
    }

    @Override
    public void sendLogMessages(List<CreateLogMessageDto> logMessages) {
        dispatcherManagementService.sendLogMessages(logMessages);
    }

    /**
     * Callers pass (unitId, authorization header); the management service takes them the other
     * way round.
     */
    @Override
    public byte[] getUMSDiscoveryInformation(String unitId, String authHeader) throws UnauthorizedException, InternalServerErrorException {
        // The bytes are returned as the service gives them.
        return dispatcherManagementService.getUMSDiscovery(authHeader, unitId);
    }
}

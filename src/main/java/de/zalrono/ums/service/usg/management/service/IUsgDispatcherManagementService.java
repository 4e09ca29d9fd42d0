package de.zalrono.ums.service.usg.management.service;

import de.zalrono.libs.icg.data.dto.TCConnectionStateDto;
import de.zalrono.ums.service.deviceconnector.dispatcher.exception.InternalServerErrorException;
import de.zalrono.ums.service.deviceconnector.dispatcher.exception.UnauthorizedException;
import de.zalrono.ums.unifiedprotocol.data.dto.PortforwardingEventDto;
import de.zalrono.unifiedlogging.api.dto.CreateLogMessageDto;

import java.util.List;

/**
 * Commands go over the management websocket session found by UsgManagementSessionHelper; methods
 * that return data block until the reply arrives.
 */
public interface IUsgDispatcherManagementService {

    /**
     * The implementation sends this command without waiting for a reply.
     */
    void sendTCConnectionStates(String connectorProcessId, List<TCConnectionStateDto> tcConnectionStateDtoList);

    /**
     * Sends portforwarding event from USG to OS11
     *
     * @param portforwardingEventDto portforwardingEventDto
     */
    void sendCreatePortforwardingEvent(PortforwardingEventDto portforwardingEventDto) throws InternalServerErrorException;

    /**
     * Sends delete portforwarding command from USG to OS11
     *
     * @param commandId - id of the forwarded create portforwarding command
     */
    void sendDeletePortforwardingEvent(String commandId);

    /**
     * Returns a list of all revoked certificate fingerprints.
     *
     * @return List of revoked certificate fingerprints
     */
    List<String> getAllRevokedCertificateFingerprints() throws InternalServerErrorException;

    /**
     * Publishes multiple {@link CreateLogMessageDto} to OS11 for storing logs.
     *
     * @param logMessages - the log messages
     */
    void sendLogMessages(List<CreateLogMessageDto> logMessages);

    /**
     * Retrieves the UMS discovery data from the OS11. Returns the array of UMS IP addresses as byte array.
     * @param authenticationHeader Basic auth header including username and password
     * @param unitId UMS Unit ID
     * @return UMS discovery data
     * @throws UnauthorizedException If the username and password from the auth header don't match
     * @throws InternalServerErrorException Unknown error during processing request
     */
    byte[] getUMSDiscovery(String authenticationHeader, String unitId) throws UnauthorizedException, InternalServerErrorException;
}

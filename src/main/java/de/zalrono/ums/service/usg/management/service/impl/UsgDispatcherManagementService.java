/*
 * Turns each service call into a UsgManagementCommandDto and sends it through
 * UsgManagementSessionHelper. The helper offers two sends: sendManagementCommand returns nothing,
 * while sendManagementCommandAndWaitForResponse takes an explicit session and returns the reply
 * bytes. TC connection states and portforwarding deletes always use the plain send. Portforwarding
 * creates and log messages wait for a reply only when the session's accepted protocol is V2.
 * Revoked fingerprints and UMS discovery always wait and parse the JSON reply. Failures on the
 * waiting path become InternalServerErrorException, UnauthorizedException or
 * RestClientResponseException, depending on the method.
 */
package de.zalrono.ums.service.usg.management.service.impl;

import de.zalrono.libs.icg.data.UsgManagementCommand;
import de.zalrono.libs.icg.data.dto.TCConnectionStateDto;
import de.zalrono.libs.icg.data.dto.UsgCertFingerprintDto;
import de.zalrono.libs.icg.data.dto.UsgGenericWrapperDto;
import de.zalrono.libs.icg.data.dto.UsgLogMessageWrapperDto;
import de.zalrono.libs.icg.data.dto.UsgManagementCommandDto;
import de.zalrono.libs.icg.data.dto.UsgTCConnectionStateWrapperDto;
import de.zalrono.libs.icg.data.websocket.UsgManagementSocketProtocol;
import de.zalrono.ums.service.deviceconnector.dispatcher.exception.InternalServerErrorException;
import de.zalrono.ums.service.deviceconnector.dispatcher.exception.ManagementClientConnectionException;
import de.zalrono.ums.service.deviceconnector.dispatcher.exception.UnauthorizedException;
import de.zalrono.ums.service.usg.management.service.IUsgDispatcherManagementService;
import de.zalrono.ums.service.usg.management.websocket.ManagementCommandExecutionException;
import de.zalrono.ums.service.usg.management.websocket.UsgManagementSessionHelper;
import de.zalrono.ums.unifiedprotocol.data.dto.PortforwardingEventDto;
import de.zalrono.ums.unifiedprotocol.data.utils.CommandPayloadJSONUtil;
import de.zalrono.ums.unifiedprotocol.data.utils.PayloadJsonParserException;
import de.zalrono.unifiedlogging.api.dto.CreateLogMessageDto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.socket.WebSocketSession;

@Slf4j
@Service
public class UsgDispatcherManagementService implements IUsgDispatcherManagementService {

    /**
     * SLF4J pattern with two placeholders, filled with the command and its id. Only
     * getUMSDiscovery uses it, passing the exception as a trailing argument so that the stack
     * trace is logged too.
     */
    private static final String MANAGEMENT_COMMAND_EXECUTION_FAILED_ERROR_MSG =
            "Management command execution failed! (management command: {}, id: {})";

    /**
     * The only collaborator; it handles session lookup and sending, so this class keeps no
     * connection state of its own.
     */
    private final UsgManagementSessionHelper managementSessionHelper;

    @Autowired
    public UsgDispatcherManagementService(UsgManagementSessionHelper managementSessionHelper) {
        this.managementSessionHelper = managementSessionHelper;
    }

    @Override
    public void sendTCConnectionStates(String connectorProcessId, List<TCConnectionStateDto> tcConnectionStateDtoList) {

        // The connector process id is wrapped together with its state list so that the receiver
        // can tell whose states these are.
        UsgManagementCommandDto managementCommandDto = UsgManagementCommandDto.builder()
                .createCommand(UsgManagementCommand.UPDATETCCONNECTIONSTATE)
                .attachJsonPayload(new UsgTCConnectionStateWrapperDto(connectorProcessId, tcConnectionStateDtoList))
                .build();

        // This send returns void and nothing is awaited, so the method cannot report whether the
        // states were applied.
        this.managementSessionHelper.sendManagementCommand(managementCommandDto);
    }

    @Override
    public void sendCreatePortforwardingEvent(PortforwardingEventDto portforwardingEventDto)
            throws InternalServerErrorException {

        UsgManagementCommandDto managementCommandDto = UsgManagementCommandDto.builder()
                .createCommand(UsgManagementCommand.CREATEPORTFORWARDINGEVENT)
                .attachJsonPayload(portforwardingEventDto)
                .build();

        // The session is looked up once and reused for both the protocol check and the waiting
        // send, so both act on the same connection.
        WebSocketSession session = managementSessionHelper.findManagementSession();

        // On a V2 session the method waits for the reply, so a failed execution reaches the
        // caller. Any other accepted protocol gets a plain send, and the method returns without
        // knowing the outcome.
        if (UsgManagementSocketProtocol.isProtocolV2(session.getAcceptedProtocol())) {
            try {
                // The reply bytes are discarded; only the absence of an exception matters here.
                managementSessionHelper.sendManagementCommandAndWaitForResponse(session, managementCommandDto);
            } catch (ManagementCommandExecutionException e) {
                // Only ManagementCommandExecutionException is converted, and its localized message
                // becomes the error text.
                throw new InternalServerErrorException(e.getLocalizedMessage());
            }
        } else {
            this.managementSessionHelper.sendManagementCommand(managementCommandDto);
        }
    }

    @Override
    public void sendDeletePortforwardingEvent(String commandId) {

        // The command id is sent as raw UTF-8 bytes rather than JSON, unlike the other payloads in
        // this class. A null commandId throws NullPointerException from getBytes before anything
        // is sent.
        UsgManagementCommandDto managementCommandDto = UsgManagementCommandDto.builder()
                .createCommand(UsgManagementCommand.DELETEPORTFORWARDINGEVENT)
                .attachPayload(commandId.getBytes(StandardCharsets.UTF_8))
                .build();

        this.managementSessionHelper.sendManagementCommand(managementCommandDto);
    }

    @Override
    public List<String> getAllRevokedCertificateFingerprints() throws InternalServerErrorException {
        // No payload is attached; the command type alone identifies the request.
        UsgManagementCommandDto managementCommandDto = UsgManagementCommandDto.builder()
                .createCommand(UsgManagementCommand.GETREVOKEDCERTFINGERPRINTS)
                .build();

        try {
            // Waits on the current management session; the returned bytes are JSON that is parsed
            // into UsgCertFingerprintDto.
            byte[] responsePayload = this.managementSessionHelper
                    .sendManagementCommandAndWaitForResponse(
                            this.managementSessionHelper.findManagementSession(),
                            managementCommandDto);
            UsgCertFingerprintDto usgCertFingerprintDto = CommandPayloadJSONUtil.getJSONtoClass(responsePayload, UsgCertFingerprintDto.class);
            // The fingerprint list is returned exactly as deserialized.
            return usgCertFingerprintDto.getRevokedCertFingerprints();
        } catch (ManagementCommandExecutionException | ManagementClientConnectionException | PayloadJsonParserException e) {
            // An execution failure, a missing client connection and unparsable JSON all become
            // InternalServerErrorException with only the cause's message. The cause is neither
            // chained nor logged here.
            throw new InternalServerErrorException(e.getMessage());
        }
    }

    @Override
    public void sendLogMessages(List<CreateLogMessageDto> logMessages) {
        // The whole batch of log messages is wrapped into a single command.
        UsgManagementCommandDto managementCommandDto = UsgManagementCommandDto.builder()
                .createCommand(UsgManagementCommand.SENDLOGMESSAGES)
                .attachJsonPayload(new UsgLogMessageWrapperDto(logMessages))
                .build();

        WebSocketSession session = managementSessionHelper.findManagementSession();

        // Uses the same V2 split as sendCreatePortforwardingEvent. Because this interface method
        // declares no checked exception, a failure is raised as an unchecked exception instead.
        if (UsgManagementSocketProtocol.isProtocolV2(session.getAcceptedProtocol())) {
            try {
                managementSessionHelper.sendManagementCommandAndWaitForResponse(session, managementCommandDto);
            } catch (ManagementCommandExecutionException e) {
                // The failure becomes a RestClientResponseException with status 500, the status
                // name as text, and no headers, body or charset.
                throw new RestClientResponseException(e.getMessage(), HttpStatus.INTERNAL_SERVER_ERROR.value(),
                        HttpStatus.INTERNAL_SERVER_ERROR.name(), null, null, null);
            }
        } else {
            this.managementSessionHelper.sendManagementCommand(managementCommandDto);
        }
    }

    @Override
    public byte[] getUMSDiscovery(String authenticationHeader, String unitId) throws UnauthorizedException, InternalServerErrorException {
        // The auth header and unit id travel together in a generic wrapper. The credentials are
        // not checked here; the status code in the reply decides the outcome.
        UsgManagementCommandDto managementCommandDto = UsgManagementCommandDto.builder()
                .createCommand(UsgManagementCommand.UMSDISCOVERY)
                .attachJsonPayload(UsgGenericWrapperDto.builder().authHeader(authenticationHeader).unitId(unitId).build())
                .build();

        try {
            byte[] responsePayload = this.managementSessionHelper
                    .sendManagementCommandAndWaitForResponse(
                            this.managementSessionHelper.findManagementSession(),
                            managementCommandDto);
            UsgGenericWrapperDto responseWrapperDto = CommandPayloadJSONUtil.getJSONtoClass(responsePayload, UsgGenericWrapperDto.class);
            // The status code arrives as a string. A null or non-numeric value throws
            // NumberFormatException, which is caught below and turned into
            // InternalServerErrorException.
            int responseCode = Integer.parseInt(responseWrapperDto.getResponseStatusCode());
            // For example, "200" returns the data, "401" throws UnauthorizedException, and "404"
            // or "500" throw InternalServerErrorException. These two exceptions are not in the
            // catch list, so they propagate without the error log.
            if (responseCode != HttpStatus.OK.value()) {
                if (responseCode == HttpStatus.UNAUTHORIZED.value()) {
                    throw new UnauthorizedException();
                } else {
                    throw new InternalServerErrorException();
                }
            }
            // The response data is Base64 text decoded into the raw discovery bytes. Invalid
            // Base64 throws IllegalArgumentException, which the catch below does not handle.
            return Base64.getDecoder().decode(responseWrapperDto.getResponseData());
        } catch (ManagementCommandExecutionException | PayloadJsonParserException | NumberFormatException e) {
            // Logs the command type, this command's id and the cause, then throws an
            // InternalServerErrorException with no message.
            log.error(MANAGEMENT_COMMAND_EXECUTION_FAILED_ERROR_MSG, UsgManagementCommand.UMSDISCOVERY, managementCommandDto.getId(), e);
            throw new InternalServerErrorException();
        }
    }
}

/*
 * Handles a command a device sent over its websocket, on a separate executor. The sending session
 * must be the one currently registered for the command's unit. If it is, device requests go to the
 * dispatcher and any reply returns to the device, device responses are only forwarded, and other
 * types get a failure status. A mismatched or unknown session is refused, and the session is
 * closed afterwards whenever the unit has no registered session.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.server;

import de.zalrono.ums.log.logger.CommunicationLog;
import de.zalrono.ums.service.deviceconnector.deviceinterface.config.ServiceBaseConfig;
import de.zalrono.ums.service.deviceconnector.deviceinterface.service.IUnifiedLoggingService;
import de.zalrono.ums.service.deviceconnector.deviceinterface.util.WebSocketUtils;
import de.zalrono.ums.service.deviceconnector.dispatcher.client.IDispatcherSenderClient;
import de.zalrono.ums.unifiedprotocol.data.dto.CommandDto;
import de.zalrono.ums.unifiedprotocol.data.dto.CommandState;
import de.zalrono.ums.unifiedprotocol.data.dto.CommandStatus;
import de.zalrono.ums.unifiedprotocol.data.dto.CommandWrapperDto;
import de.zalrono.ums.unifiedprotocol.data.dto.DeviceConnectorInfo;

import java.io.IOException;
import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.WebSocketSession;

@Component
public class DeviceConnectorCommandSender {

    private final static Log log = LogFactory.getLog(DeviceConnectorCommandSender.class);

    private final WebSocketUtils webSocketUtils;

    private final IDispatcherSenderClient dispatcherSender;

    /**
     * Supplies the connector process ID used both for communication logging and for the dispatcher
     * wrapper.
     */
    private final ServiceBaseConfig serviceBaseConfig;
    private final CommunicationLog communicationLog;
    private final IUnifiedLoggingService unifiedLoggingService;

    public DeviceConnectorCommandSender(IDispatcherSenderClient dispatcherSender,
                                 ServiceBaseConfig serviceBaseConfig, WebSocketUtils webSocketUtils,
                                 CommunicationLog communicationLog,
                                 IUnifiedLoggingService unifiedLoggingService) {
        this.dispatcherSender = dispatcherSender;
        this.webSocketUtils = webSocketUtils;
        this.serviceBaseConfig = serviceBaseConfig;
        this.communicationLog = communicationLog;
        this.unifiedLoggingService = unifiedLoggingService;
    }

    /**
     * Runs on the executor bean with this name, so the caller returns at once; ordering between
     * commands depends on that executor.
     */
    @Async("DeviceCommandExecutor")
    public void sendCommand(WebSocketSession session, CommandDto commandDto) {
        // Logged before any session check, so refused commands appear in the communication log
        // too.
        communicationLog.logCommunication(serviceBaseConfig.getConnectorProcessId(), commandDto);

        Optional<WebSocketSession> existingSessionForUnitID = webSocketUtils.getWebSocketSessionForUnitID(commandDto.getUnitId());

        // Comparing session IDs lets only the session currently stored for this unit act for it; a
        // second connection claiming the same unit ID is refused.
        if (existingSessionForUnitID.isPresent() && existingSessionForUnitID.get().getId().equals(session.getId())) {
            switch (commandDto.getType()) {
                case DEVICE_UMS_REQUEST -> {
                    log.debug(String.format("Forwarding command request with ID '%s' to dispatcher in thread '%s'",
                            commandDto.getId(), Thread.currentThread().getName()));
                    unifiedLoggingService.logDeviceCommand(commandDto.getUnitId(), commandDto.getCommand());
                    // An empty result means the dispatcher gave no reply, and then nothing is sent
                    // back to the device.
                    Optional<CommandDto> optionalResponseDto = dispatcherSender.sendCommandRequest(wrapCommandDto(commandDto));
                    if (optionalResponseDto.isPresent()) {
                        log.debug(String.format("Sending acknowledge for command with ID '%s' to session '%s'",
                                commandDto.getId(), session.getId()));
                        webSocketUtils.sendMessageToDevice(session, optionalResponseDto.get());
                    }
                }
                case DEVICE_UMS_RESPONSE -> {
                    log.debug(String.format("Forwarding command response with ID '%s' to dispatcher in thread '%s'",
                            commandDto.getId(), Thread.currentThread().getName()));
                    // Responses are one-way: nothing is written back to the device.
                    dispatcherSender.sendCommandResponse(commandDto);
                }
                default -> {
                    log.error("Received invalid command type: " + commandDto.getType());
                    webSocketUtils.sendStatusMessageToDevice(session, commandDto, CommandStatus.FAILED, CommandState.UNKNOWNCOMMAND);
                }
            }
        } else {
            if (existingSessionForUnitID.isPresent()) {
                log.warn(String.format(
                        "Client identity changed. Current session does not match the stored session for UnitId: '%s'",
                        commandDto.getUnitId()));
            } else {
                log.warn(String.format("Client not connected. Cannot find any session for UnitId: '%s'", commandDto.getUnitId()));
            }
            // Both the identity mismatch and the missing session end with the same
            // FAILED/NOTALLOWED status to the sender.
            webSocketUtils.sendStatusMessageToDevice(session, commandDto, CommandStatus.FAILED, CommandState.NOTALLOWED);
        }

        // A fresh lookup after processing: if the unit has no registered session now, this session
        // is closed. This covers an unknown unit as well as a registration removed while the
        // command ran, and a close failure is only logged.
        if (webSocketUtils.getWebSocketSessionForUnitID(commandDto.getUnitId()).isEmpty()) {
            try {
                session.close();
            } catch (IOException e) {
                log.error(String.format("Could not close WebSocketSession for device: %s ", commandDto.getUnitId()));
            }
        }
    }

    /**
     * Only the connector process ID is filled in; the other two connector info fields stay null.
     */
    private CommandWrapperDto wrapCommandDto(CommandDto commandDto) {
        return CommandWrapperDto.builder()
                .commandDto(commandDto)
                .deviceConnectorInfo(
                        new DeviceConnectorInfo(serviceBaseConfig.getConnectorProcessId(), null, null)
                ).build();
    }
}

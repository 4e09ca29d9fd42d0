/*
 * Places outgoing command requests and command responses on the shared command queue, from which
 * UsgConnectorController hands them out one per poll. Before a request is pushed, it checks for a
 * management WebSocket connection. Without one, the command is rejected and its device is
 * disconnected. A failed or interrupted push turns a request into an error CommandDto, but for a
 * response it is only logged.
 */
package de.zalrono.ums.service.usg.connector.service.impl;

import de.zalrono.libs.icg.data.dto.UsgCommandTransferDto;
import de.zalrono.ums.service.usg.connector.service.IUsgCommandQueue;
import de.zalrono.ums.service.usg.connector.service.IUsgDispatcherService;
import de.zalrono.ums.service.usg.usginterface.IDeviceRemoveService;
import de.zalrono.ums.service.usg.usginterface.IManagementWebSocketService;
import de.zalrono.ums.unifiedprotocol.data.dto.CommandDto;
import de.zalrono.ums.unifiedprotocol.data.dto.CommandState;
import de.zalrono.ums.unifiedprotocol.data.dto.CommandWrapperDto;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UsgDispatcherService implements IUsgDispatcherService {

    private static final Logger logger = LoggerFactory.getLogger(UsgDispatcherService.class);

    private static final String WARN_MSG_COULD_NOT_PUSH = "Could not push the command to the command queue (unitId: {} commandId: {})";
    private static final String WARN_NO_MANAGEMENT_CONNECTION = "No management connection available (unitId: {} commandId: {})";

    private static final String ERROR_MSG_COULD_NOT_PUSH = "Could not push the command to the command queue (unitId: {} commandId: {}): {}";

    private static final String INTERNAL_ERROR_COMMAND_REASON_COULD_NOT_PUSH = "Error pushing command to the command queue.";
    private static final String ERROR_COMMAND_PUSHED_NO_MGMNT_WS = "Command could not be forwarded because there is no management websocket available.";

    /**
     * Requests and responses are both wrapped in UsgCommandTransferDto and placed in this one
     * queue, which the controller drains.
     */
    private IUsgCommandQueue commandQueue;
    private final IManagementWebSocketService webSocketService;



    private final IDeviceRemoveService deviceRemoveService;

    @Autowired
    public UsgDispatcherService(IUsgCommandQueue commandQueue,
                                IManagementWebSocketService webSocketService,
                                IDeviceRemoveService deviceRemoveService){
        this.commandQueue = commandQueue;
        this.webSocketService = webSocketService;
        this.deviceRemoveService = deviceRemoveService;
    }

    @Override
    public Optional<CommandDto> sendCommandRequest(CommandWrapperDto commandWrapperDto) {
        // Stays empty when the command was queued. Each failure path below replaces it with an
        // error response built from the request's CommandDto.
        Optional<CommandDto> responseDto = Optional.empty();
        try {
            // Checked before any push, so that no command is queued while no management connection
            // exists. This case gives REJECTED, not INTERNALERROR.
            if (!webSocketService.isAnyManagementConnectionAvailable()) {
                responseDto = Optional.of(CommandDto.builder().createErrorResponse(commandWrapperDto.getCommandDto(), CommandState.REJECTED, ERROR_COMMAND_PUSHED_NO_MGMNT_WS).build());
                logger.warn(WARN_NO_MANAGEMENT_CONNECTION, commandWrapperDto.getCommandDto().getUnitId(), commandWrapperDto.getCommandDto().getId());
                // The device behind the rejected command is disconnected after the warning is
                // logged.
                this.deviceRemoveService.disconnectDevice(commandWrapperDto.getCommandDto().getUnitId());
            }
            else if (!commandQueue.pushCommand(UsgCommandTransferDto.builder().commandWrapperDto(commandWrapperDto).build())) {
                // A false push result means the timed offer gave up. With the FIFO queue, for
                // example, that happens after 10 seconds while it is full, and the result is
                // INTERNALERROR.
                logger.warn(WARN_MSG_COULD_NOT_PUSH, commandWrapperDto.getCommandDto().getUnitId(), commandWrapperDto.getCommandDto().getId());
                responseDto = Optional.of(CommandDto.builder().createErrorResponse(commandWrapperDto.getCommandDto(), CommandState.INTERNALERROR, INTERNAL_ERROR_COMMAND_REASON_COULD_NOT_PUSH).build());
            }
        }
        catch (InterruptedException e) {
            logger.error(ERROR_MSG_COULD_NOT_PUSH, commandWrapperDto.getCommandDto().getUnitId(), commandWrapperDto.getCommandDto().getId(), e.getMessage());
            responseDto = Optional.of(CommandDto.builder().createErrorResponse(commandWrapperDto.getCommandDto(), CommandState.INTERNALERROR, INTERNAL_ERROR_COMMAND_REASON_COULD_NOT_PUSH).build());
            // Restores the interrupt flag that throwing InterruptedException cleared, so code
            // further up can still see that the thread was interrupted.
            Thread.currentThread().interrupt();
        }
        return responseDto;
    }

    @Override
    public void sendCommandResponse(CommandDto commandDto) {
        try {
            // Responses skip the management connection check and return nothing, so a failed or
            // interrupted push shows only in the log.
            if (!commandQueue.pushCommand(UsgCommandTransferDto.builder().commandDto(commandDto).build())) {
                logger.warn(WARN_MSG_COULD_NOT_PUSH, commandDto.getUnitId(), commandDto.getId());
            }
        } catch (InterruptedException e) {
            logger.error(ERROR_MSG_COULD_NOT_PUSH, commandDto.getUnitId(), commandDto.getId(), e.getMessage());
            Thread.currentThread().interrupt();
        }
    }

}

/*
 * Receives a command from the dispatcher over REST and pushes it to the device's websocket, which
 * is looked up by the command's unit ID. The HTTP status is 200 in both branches, so success or
 * failure shows only in the flags and message of the body.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.controller.impl;

import de.zalrono.ums.service.deviceconnector.data.SendMessageToDeviceResponseDto;
import de.zalrono.ums.service.deviceconnector.deviceinterface.controller.IDispatcherReceiverController;
import de.zalrono.ums.service.deviceconnector.deviceinterface.util.WebSocketUtils;
import de.zalrono.ums.unifiedprotocol.data.dto.CommandDto;

import java.security.Principal;
import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.socket.WebSocketSession;

@RestController
public class DispatcherReceiverController implements IDispatcherReceiverController {

    private static final Log logger = LogFactory.getLog(DispatcherReceiverController.class);

    /**
     * Shared helper used both to find the unit's session and to write the command to it.
     */
    @Autowired
    private WebSocketUtils webSocketUtils;

    @Override
    public ResponseEntity<SendMessageToDeviceResponseDto> sendCommandToDevice(Principal principal, CommandDto commandDto) {
        // An empty result means no session is registered for this unit, so nothing can be
        // delivered.
        Optional<WebSocketSession> session = webSocketUtils.getWebSocketSessionForUnitID(
                commandDto.getUnitId());

        if (session.isPresent()) {
            webSocketUtils.sendMessageToDevice(session.get(), commandDto);
            return ResponseEntity.status(HttpStatus.OK)
                    .body(new SendMessageToDeviceResponseDto(true, true));
        } else {
            logger.debug("Could not sent Message to device because the referring session could not be found. (" +
                    "Maybe the websocket has already been closed)");
            // Callers must inspect the body: a missing device yields both flags false plus a
            // reason text, not an error status.
            return ResponseEntity.status(HttpStatus.OK)
                    .body(new SendMessageToDeviceResponseDto(false, false,
                            "Command was not sent - device is not connected"));
        }
    }
}

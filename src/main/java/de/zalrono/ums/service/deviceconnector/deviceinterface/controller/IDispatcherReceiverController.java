/*
 * Declares a JSON POST endpoint that receives a CommandDto and the authenticated principal and
 * answers with a SendMessageToDeviceResponseDto. Spring MVC applies these mapping annotations to
 * any controller that implements the interface.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.controller;

import de.zalrono.ums.service.deviceconnector.data.SendMessageToDeviceResponseDto;
import de.zalrono.ums.unifiedprotocol.data.dto.CommandDto;

import java.security.Principal;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

public interface IDispatcherReceiverController {

    /**
     * Requests whose content type is not JSON are rejected by Spring before they reach the method.
     */
    @PostMapping(path = "/connector/u2dcommand", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    ResponseEntity<SendMessageToDeviceResponseDto> sendCommandToDevice(@AuthenticationPrincipal Principal principal, @RequestBody CommandDto commandDto);

}

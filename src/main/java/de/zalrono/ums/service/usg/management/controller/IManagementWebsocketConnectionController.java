/*
 * Declares a GET endpoint at the connection-state URI that returns one state entry per management
 * process id.
 */
package de.zalrono.ums.service.usg.management.controller;

import de.zalrono.libs.icg.data.dto.ManagementWebsocketStateDto;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;

public interface IManagementWebsocketConnectionController {

    @GetMapping(path = RestUriConstants.MANAGEMENT_WS_CONNECTION_STATE)
    List<ManagementWebsocketStateDto> getManagementWsConnectionStates();
}

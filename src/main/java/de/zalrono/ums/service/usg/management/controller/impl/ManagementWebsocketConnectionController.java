/*
 * Serves the connection-state GET endpoint declared by its interface. It returns
 * ManagementConnectionService's merged OS11/OS12 view, which is rebuilt on each request. The
 * mapping annotations come from the interface. The field holds the concrete service type because
 * getManagementConnections is not declared on IManagementConnectionService.
 */
package de.zalrono.ums.service.usg.management.controller.impl;

import de.zalrono.libs.icg.data.dto.ManagementWebsocketStateDto;
import de.zalrono.ums.service.usg.management.controller.IManagementWebsocketConnectionController;
import de.zalrono.ums.service.usg.management.service.impl.ManagementConnectionService;

import java.util.List;

import org.springframework.web.bind.annotation.RestController;

@RestController
public class ManagementWebsocketConnectionController implements IManagementWebsocketConnectionController {
    private ManagementConnectionService managementConnectionService;

    public ManagementWebsocketConnectionController(ManagementConnectionService managementConnectionService) {
        this.managementConnectionService = managementConnectionService;
    }

    @Override
    public List<ManagementWebsocketStateDto> getManagementWsConnectionStates() {
        return managementConnectionService.getManagementConnections();
    }
}

/*
 * Reports to the USG interface layer whether any management websocket session is open, leaving the
 * check entirely to the shared session helper.
 */
package de.zalrono.ums.service.usg.management.websocket;

import de.zalrono.ums.service.usg.usginterface.IManagementWebSocketService;

import org.springframework.stereotype.Service;

@Service
public class ManagementWebSocketService implements IManagementWebSocketService {

    private final UsgManagementSessionHelper managementSessionHelper;

    public ManagementWebSocketService(UsgManagementSessionHelper managementSessionHelper) {
        this.managementSessionHelper = managementSessionHelper;
    }

    @Override public boolean isAnyManagementConnectionAvailable() {
        return managementSessionHelper.isManagementWebsocketAvailable();
    }

}

/*
 * Lets the USG side disconnect devices, either all at once or by unit id, by acting on device web
 * socket sessions through WebSocketUtils.
 */
package de.zalrono.ums.service.deviceconnector.integration.service.impl;

import de.zalrono.ums.service.deviceconnector.deviceinterface.util.WebSocketUtils;
import de.zalrono.ums.service.usg.usginterface.IDeviceRemoveService;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.WebSocketSession;

/**
 * Implementation of the {@link IDeviceRemoveService}.
 * Disconnects devices by closing or removing their web socket sessions.
 */
public class DeviceRemoveService implements IDeviceRemoveService {

    private static final Logger logger = LoggerFactory.getLogger(DeviceRemoveService.class);

    private final WebSocketUtils webSocketUtils;

    public DeviceRemoveService(WebSocketUtils webSocketUtils) {
        this.webSocketUtils = webSocketUtils;
    }

    @Override
    public void disconnectAllDevices() {
        webSocketUtils.closeAllWebsocketSessions();
        logger.info("Closing all device connections");
    }

    @Override
    public void disconnectDevice(String unitId) {
        // When no session is found for the unit id, the Optional is empty and nothing is removed,
        // but the info entry is still logged.
        Optional<WebSocketSession> sessionOpt = webSocketUtils.getWebSocketSessionForUnitID(unitId);
        // For a found session, only removeSessionFromMapping is called. Unlike
        // disconnectAllDevices, this method does not call a close method itself.
        sessionOpt.ifPresent(webSocketUtils::removeSessionFromMapping);
        logger.info("Device with id {} is disconnected", unitId);
    }
}

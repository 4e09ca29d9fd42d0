/*
 * Clears a device's pending queued commands once it disconnects, reacting to each
 * DeviceDisconnectEvent published in the Spring context. The device is identified by the event's
 * unit id.
 */
package de.zalrono.ums.service.deviceconnector.integration.listener;

import de.zalrono.ums.service.deviceconnector.deviceinterface.server.DeviceDisconnectEvent;
import de.zalrono.ums.service.usg.connector.service.IUsgCommandQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;

public class DeviceDisconnectEventListener {
    private final IUsgCommandQueue commandQueue;
    private static final Logger logger = LoggerFactory.getLogger(DeviceDisconnectEventListener.class);

    public DeviceDisconnectEventListener(IUsgCommandQueue commandQueue) {
        this.commandQueue = commandQueue;
    }

    @EventListener
    public void onDeviceDisconnectEvent(DeviceDisconnectEvent deviceDisconnectEvent) {
        logger.debug("Device disconnected. Removing commands for device with id {}.", deviceDisconnectEvent.getUnitId());
        try {
            // removeCommandsForDevice declares InterruptedException, and catching it here keeps
            // the failure inside the listener.
            this.commandQueue.removeCommandsForDevice(deviceDisconnectEvent.getUnitId());
        } catch (InterruptedException e) {
            // The error is logged but not rethrown, so whoever published the event carries on
            // normally.
            logger.error("Interrupted: Could not remove commands from queue for device with unitId {}", deviceDisconnectEvent.getUnitId());
            Thread.currentThread().interrupt(); // Preserve interrupted status
        }
    }
}

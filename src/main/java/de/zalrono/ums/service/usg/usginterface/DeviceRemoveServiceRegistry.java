/*
 * Fans each device-disconnect call out to every registered remove service. Because the registry
 * implements the service interface itself, callers can hold it as a single service.
 */
package de.zalrono.ums.service.usg.usginterface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the registered {@link IDeviceRemoveService}s and hands each call on to all of them.
 */
public class DeviceRemoveServiceRegistry implements IDeviceRemoveServiceRegistry, IDeviceRemoveService {

    /**
     * Copy-on-write: a broadcast iterates a snapshot, so registering or unregistering during it
     * throws no ConcurrentModificationException. A service added twice is called twice.
     */
    private final List<IDeviceRemoveService> services = new CopyOnWriteArrayList<>();

    @Override
    public void registerDeviceRemoveService(IDeviceRemoveService deviceRemoveService) {
        services.add(deviceRemoveService);
    }

    @Override
    public boolean unregisterDeviceRemoveService(IDeviceRemoveService deviceRemoveService) {
        return services.remove(deviceRemoveService);
    }

    @Override
    public void disconnectDevice(String userName) {
        // Services run in registration order, and an exception from one of them ends the loop
        // before the later ones.
        services.forEach(service -> service.disconnectDevice(userName));
    }

    @Override
    public void disconnectAllDevices() {
        services.forEach(IDeviceRemoveService::disconnectAllDevices);
    }
}

/*
 * Registers and unregisters IDeviceRemoveService instances; unregistering returns a boolean
 * result.
 */
package de.zalrono.ums.service.usg.usginterface;

public interface IDeviceRemoveServiceRegistry {

    public void registerDeviceRemoveService(IDeviceRemoveService deviceRemoveService);

    public boolean unregisterDeviceRemoveService(IDeviceRemoveService deviceRemoveService);

}

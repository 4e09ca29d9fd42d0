package de.zalrono.ums.service.usg.usginterface;

/**
 * Implementations are added through IDeviceRemoveServiceRegistry and disconnect devices by user
 * name.
 */
public interface IDeviceRemoveService {

    /**
     * Disconnects the device of the given user.
     * 
     * @param userName the user name
     */
    public void disconnectDevice(String userName);

    /**
     * Disconnects all devices
     */
    public void disconnectAllDevices();

}

package de.zalrono.ums.service.usg.usginterface.dto.websocket;

/**
 * A FirstAuth Device (driver / client) that wants to cache it's credentials, sends us a FirstAuthRequestDto message
 * that contains a device type. We then create a difference OTP for each device type. So a OTP for one device type does
 * not work for other device types.
 * <p>
 * Right now we only support TC's (aka Thin Clients, Desktop Clients).
 */
public enum FirstAuthDeviceType {
    /**
     * Jackson maps this by its exact name, so renaming tc changes the wire value.
     */
    tc
}

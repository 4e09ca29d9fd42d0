package de.zalrono.ums.service.usg.usginterface.dto.websocket;

/**
 * When a FirstAuth device (driver / client) wants to cache it's credentials, then we receive this DTO via a websocket message.
 * <p>
 * We check if that one time password is valid (one time passwords are bound to a device type; So if you request a OTP from UMS for a TC,
 * then you cant use this OTP one a Windows device)
 * If the request is valid and not expired we send back a json with it's credentials. If that TC uses PassthroughProxy
 * then we send it additional the "oldPassword". See {@link FirstAuthResponseDto}
 * <p>
 * If you want to remove a FirstAuth device with credentials from UMS then send this DTO (with the given one time password) and
 * UMS deletes the credentials of this device.
 *
 * @see FirstAuthDeviceType
 * @see FirstAuthResponseDto
 */
public class FirstAuthRequestDto {
    private String oneTimePassword;
    private String deviceId;

    /**
     * Has no setter; only the three-argument constructor assigns it here. A one time password is
     * tied to one device type.
     */
    private FirstAuthDeviceType deviceType;

    public FirstAuthRequestDto() {
    }

    /**
     * Stores all three values as given; none of them is validated in this class.
     */
    public FirstAuthRequestDto(String oneTimePassword, String deviceId, FirstAuthDeviceType deviceType) {
        this.oneTimePassword = oneTimePassword;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
    }

    public String getOneTimePassword() {
        return oneTimePassword;
    }

    public void setOneTimePassword(String oneTimePassword) {
        this.oneTimePassword = oneTimePassword;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public FirstAuthDeviceType getDeviceType() {
        return deviceType;
    }
}

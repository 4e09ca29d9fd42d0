/*
 * Carries the result of sending a message to a device as a JSON object with the keys success,
 * deviceconnected and message. The constructors fill all three values, and the two flags can be
 * changed later through setters.
 */
package de.zalrono.ums.service.deviceconnector.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Response class when a message has been sent to a device.
 */
public class SendMessageToDeviceResponseDto {

    @JsonProperty("success")
    private boolean success;

    /**
     * The JSON key is all lowercase, unlike the field name, so clients must read and write
     * "deviceconnected".
     */
    @JsonProperty("deviceconnected")
    private boolean deviceConnected;

    @JsonProperty("message")
    private String message;

    public SendMessageToDeviceResponseDto(boolean success, boolean deviceConnected, String message) {
        this.success = success;
        this.deviceConnected = deviceConnected;
        this.message = message;
    }

    public SendMessageToDeviceResponseDto(boolean success, boolean deviceConnected) {
        // Leaves the message null when only the two flags are known.
        this(success, deviceConnected, null);
    }

    /**
     * Jackson needs this no-argument constructor to create an instance before it fills the
     * annotated fields.
     */
    public SendMessageToDeviceResponseDto() {
    }

    public boolean isSuccess() {
        return this.success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isDeviceConnected() {
        return this.deviceConnected;
    }

    public void setDeviceConnected(boolean deviceConnected) {
        this.deviceConnected = deviceConnected;
    }

    /**
     * There is no setter, so the message comes only from a constructor or from Jackson writing the
     * annotated field.
     */
    public String getMessage() {
        return this.message;
    }
}

/*
 * Unchecked exception signalling that no management connection is available, always carrying one
 * fixed message.
 */
package de.zalrono.ums.service.deviceconnector.dispatcher.exception;

public class ManagementClientConnectionException extends RuntimeException {

    /**
     * Creates a new ManagementClientConnectionException.
     */
    public ManagementClientConnectionException() {
        super("No management connection available.");
    }
}

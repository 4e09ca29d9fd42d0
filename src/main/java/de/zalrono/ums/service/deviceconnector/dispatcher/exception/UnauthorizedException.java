/*
 * Reports rejected credentials as a checked exception with the fixed message "Unauthorized".
 */
package de.zalrono.ums.service.deviceconnector.dispatcher.exception;

/**
 * Checked: the UMS rejected the credentials of the request.
 */
public class UnauthorizedException extends Exception {

    public UnauthorizedException() {
        super("Unauthorized");
    }
}

/*
 * Reports a failed UMS answer as a checked exception, with either a fixed message or one the
 * caller supplies.
 */
package de.zalrono.ums.service.deviceconnector.dispatcher.exception;

/**
 * Checked: the management side (UMS) failed to answer a request.
 */
public class InternalServerErrorException extends Exception {

    /**
     * For callers that have no detail to add.
     */
    public InternalServerErrorException() {
        super("Internal server error");
    }

    public InternalServerErrorException(String message) {
        super(message);
    }
}

/*
 * Checked exception for failures while executing a management command, optionally wrapping the
 * cause.
 */
package de.zalrono.ums.service.usg.management.websocket;

public class ManagementCommandExecutionException extends Exception {

    public ManagementCommandExecutionException(String message) {
        super(message);
    }

    public ManagementCommandExecutionException(String message, Throwable cause) {
        super(message, cause);
    }

}

/*
 * The same three states as the action status, here for a command's execution.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1;

public enum WS1CommandExecutionStatusType {
    IN_PROGRESS,
    PROCESSED,
    FAILED
}

/*
 * Three states an action can be in: in progress, processed or failed.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1;

public enum WS1ActionStatusType {
    IN_PROGRESS,
    PROCESSED,
    FAILED
}

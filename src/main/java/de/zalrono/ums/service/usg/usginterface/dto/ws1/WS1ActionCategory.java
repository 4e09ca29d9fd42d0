package de.zalrono.ums.service.usg.usginterface.dto.ws1;

/**
 * <h2>WS1ActionCategory</h2>
 * <p>
 * Defines the category of actions
 */
public enum WS1ActionCategory {
    /**
     * Renaming a constant changes its name() value.
     */
    ADMIN_ACTION, RESOURCE_ACTION;
}

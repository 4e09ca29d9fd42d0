package de.zalrono.ums.service.usg.usginterface.dto.ws1;

/**
 * <h2>WS1ActionResourceType</h2>
 * <p>
 * defines the resource type of a action
 */
public enum WS1ActionResourceType {
    /**
     * This is the only resource type, so callers cannot pick another.
     */
    PROFILES;
}

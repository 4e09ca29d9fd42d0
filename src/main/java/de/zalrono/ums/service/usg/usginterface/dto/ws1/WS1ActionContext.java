package de.zalrono.ums.service.usg.usginterface.dto.ws1;

/**
 * <h2>WS1ActionContext</h2>
 * <p>
 * defines the context of a action
 */
public enum WS1ActionContext {
    /**
     * This is the only context, so callers cannot pick another.
     */
    DEVICE;
}

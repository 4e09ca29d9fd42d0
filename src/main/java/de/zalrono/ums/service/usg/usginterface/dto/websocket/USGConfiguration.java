/*
 * Holds the maximum executor pool size, which is 0 when built by the no-argument constructor.
 */
package de.zalrono.ums.service.usg.usginterface.dto.websocket;

public class USGConfiguration {
    private int maxExecutorPoolSize;

    public USGConfiguration(int maxExecutorPoolSize) {
        this.maxExecutorPoolSize = maxExecutorPoolSize;
    }

    public USGConfiguration() {
    }

    public int getMaxExecutorPoolSize() {
        return maxExecutorPoolSize;
    }
}

package de.zalrono.ums.service.usg.usginterface.dto.websocket;

/**
 * Director can send old json configurations with us like
 * {"maxExecutorPoolSize": 5}
 * <p>
 * This class is used to parse this message
 *
 * @see UMSFeatures
 */
public class ConfigurationDtoV1 extends AbstractConfigurationDto {
    /**
     * Only the one-argument constructor sets this; an instance from the no-argument constructor
     * reports 0.
     */
    private int maxExecutorPoolSize;

    public ConfigurationDtoV1(int maxExecutorPoolSize) {
        this.maxExecutorPoolSize = maxExecutorPoolSize;
    }

    public ConfigurationDtoV1() {
    }

    public int getMaxExecutorPoolSize() {
        return maxExecutorPoolSize;
    }
}

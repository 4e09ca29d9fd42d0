package de.zalrono.ums.service.deviceconnector.deviceinterface.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound from igel.unifiedlogging. Unlike ServerSocketProperties, these setters store any value as
 * given, including zero or negative.
 */
@Component
@ConfigurationProperties(prefix = "igel.unifiedlogging")
public class UnifiedLoggingProperties {
    /**
     * Disabled by default
     */
    private boolean enabled = false;

    /**
     * Expiration time of log messages in the queue, 60 by default
     */
    private long logMessageExpirationTime = 60;

    /**
     * By default, the maximum amount of messages in the queue will be 100k,
     * this can be overridden from the configuration
     */
    private long logMessageMaxQueueCapacity = 100000L;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getLogMessageExpirationTime() {
        return logMessageExpirationTime;
    }

    public void setLogMessageExpirationTime(long logMessageExpirationTime) {
        this.logMessageExpirationTime = logMessageExpirationTime;
    }

    public long getLogMessageMaxQueueCapacity() {
        return logMessageMaxQueueCapacity;
    }

    public void setLogMessageMaxQueueCapacity(long logMessageMaxQueueCapacity) {
        this.logMessageMaxQueueCapacity = logMessageMaxQueueCapacity;
    }

}

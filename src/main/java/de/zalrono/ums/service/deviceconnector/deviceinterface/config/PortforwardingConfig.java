/*
 * Binds the port-forwarding wait time from the properties under
 * igel.device-interface.portforwarding into a Spring bean.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * How long, in seconds, a device port-forwarding session waits for the UMS side to connect.
 */
@Component
@ConfigurationProperties(prefix = "igel.device-interface.portforwarding")
public class PortforwardingConfig {

    /**
     * This default applies while the property is unset; a setting such as timeout: 60 replaces it
     * through setTimeout.
     */
    private int timeout = 30;

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}

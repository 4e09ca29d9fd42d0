/*
 * Binds igel.device-interface.websocket and serves the idle timeout through IServerSocketConfig,
 * with 130 as the default.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "igel.device-interface.websocket")
public class ServerSocketProperties implements IServerSocketConfig {

    private int idleTimeout = 130;

    @Override
    public int getIdleTimeout() {
        return idleTimeout;
    }

    public void setIdleTimeout(int idleTimeout) {
        // Zero or negative values are ignored and the earlier value stays; for example, setting -5
        // leaves 130.
        if (idleTimeout > 0) {
            this.idleTimeout = idleTimeout;
        }
    }

}

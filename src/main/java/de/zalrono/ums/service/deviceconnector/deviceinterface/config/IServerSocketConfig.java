/*
 * Read-only view of one server socket setting: the idle timeout.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.config;

public interface IServerSocketConfig {
    int getIdleTimeout();
}

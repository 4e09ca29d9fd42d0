/*
 * Read-only view of one domain service's connection settings: address, port, SSL flag and paths.
 */
package de.zalrono.ums.service.deviceconnector.base.config;

public interface IDomainServiceConfig {
    String getAddress();

    String getPort();

    boolean isSsl();

    String getServletContext();

    String getDomainServiceBasePath();
}

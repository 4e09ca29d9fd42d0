/*
 * Binds settings under the igel.client prefix into four groups: device service, UMS domain, EST
 * domain and logging service. Each group is created up front with "localhost", "8443", true and
 * its own name, which act as defaults. The groups are final and exposed only through getters, so
 * binding fills the returned objects rather than replacing them.
 */
package de.zalrono.ums.service.deviceconnector.base.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "igel.client")
public class DomainServiceProperties {

    private final DomainServiceInstanceProperties deviceService = new DomainServiceInstanceProperties("localhost",
            "8443", true, "ums-device");
    private final DomainServiceInstanceProperties umsDomain = new DomainServiceInstanceProperties("localhost", "8443",
            true, "ums-domain");
    private final DomainServiceInstanceProperties estDomain = new DomainServiceInstanceProperties("localhost", "8443",
            true,
            "estcmds");
    private final DomainServiceInstanceProperties loggingService = new DomainServiceInstanceProperties("localhost",
            "8443", true, "unified-logging");

    public DomainServiceInstanceProperties getDeviceService() {
        return deviceService;
    }

    public DomainServiceInstanceProperties getUmsDomain() {
        return umsDomain;
    }

    public DomainServiceInstanceProperties getEstDomain() {
        return estDomain;
    }

    public DomainServiceInstanceProperties getLoggingService() {
        return loggingService;
    }

}

/*
 * Fans a revocation refresh out to every registered refresh service. Being such a service itself,
 * the registry can stand in wherever a single one is expected.
 */
package de.zalrono.ums.service.usg.usginterface.authentication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the registered {@link ICertificateRevocationRefreshService}s and refreshes all of them.
 */
public class CertificateRevocationRefreshServiceRegistry implements ICertificateRevocationRefreshServiceRegistry, ICertificateRevocationRefreshService {

    /**
     * Refreshes iterate a snapshot of this list, so services may register or unregister meanwhile;
     * duplicates are kept and each one is refreshed.
     */
    private final List<ICertificateRevocationRefreshService> services = new CopyOnWriteArrayList<>();

    @Override
    public void registerCertificateRevocationService(ICertificateRevocationRefreshService certificateRevocationRefreshService) {
        services.add(certificateRevocationRefreshService);
    }

    @Override
    public boolean unregisterCertificateRevocationService(ICertificateRevocationRefreshService certificateRevocationRefreshService) {
        // Returns false when the service was not registered, and removes only one occurrence.
        return services.remove(certificateRevocationRefreshService);
    }

    @Override
    public void refreshCertificateRevocations() {
        // Services refresh one after another in registration order, and the first exception stops
        // the rest.
        services.forEach(ICertificateRevocationRefreshService::refreshCertificateRevocations);
    }
}

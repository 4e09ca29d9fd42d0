/*
 * Lets the USG side request a revocation-list refresh through its refresh interface, turning each
 * request into a call to init on the device-interface revocation service.
 */
package de.zalrono.ums.service.deviceconnector.integration.service.impl;

import de.zalrono.ums.service.deviceconnector.deviceinterface.service.ICertificateRevocationService;
import de.zalrono.ums.service.usg.usginterface.authentication.ICertificateRevocationRefreshService;

/**
 * Implementation of the {@link ICertificateRevocationRefreshService}.
 * Refreshes the list of revoked certificates by re-initializing the certificate revocation service.
 */
public class CertificateRevocationRefreshService implements ICertificateRevocationRefreshService {

    private final ICertificateRevocationService certificateRevocationService;

    public CertificateRevocationRefreshService(ICertificateRevocationService certificateRevocationService) {
        this.certificateRevocationService = certificateRevocationService;
    }

    @Override
    public void refreshCertificateRevocations() {
        // DeviceConnectSocketFilter calls the same init when the list is not yet initialized, so a
        // refresh re-runs the state used for admitting device connections.
        this.certificateRevocationService.init();
    }
}

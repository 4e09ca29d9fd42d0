package de.zalrono.ums.service.usg.usginterface.authentication;

/**
 * This registry is used to handle all services implementing the
 * ICertificateRevocationRefreshService interface.
 * 
 */
public interface ICertificateRevocationRefreshServiceRegistry {
    /**
     * Mirrors IDeviceRemoveServiceRegistry: register returns nothing, and unregister returns a
     * boolean outcome.
     */
    public void registerCertificateRevocationService(ICertificateRevocationRefreshService certificateRevocationRefreshService);

    public boolean unregisterCertificateRevocationService(ICertificateRevocationRefreshService certificateRevocationRefreshService);
}

package de.zalrono.ums.service.usg.usginterface.authentication;

/**
 * This interface is used to refresh the certificate revocations.
 * 
 */
public interface ICertificateRevocationRefreshService {

    /**
     * No checked exceptions are declared, so any failure surfaces as an unchecked exception.
     */
    public void refreshCertificateRevocations();

}

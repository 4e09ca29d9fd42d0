/*
 * Contract for a revocation list keyed by certificate fingerprints, filled through
 * addRevokedFingerprints or init and queried with isCertificateRevoked; isInitialized tells
 * callers whether a load has completed.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.service;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;

public interface ICertificateRevocationService {

    boolean isCertificateRevoked(X509Certificate certificate) throws CertificateEncodingException, NoSuchAlgorithmException;

    void addRevokedFingerprints(List<String> fingerprints);

    /**
     * The certificate checker treats false as not ready and throws instead of deciding.
     */
    boolean isInitialized();

    /**
     * Asynchronous call to initialize the {@link de.zalrono.ums.service.deviceconnector.deviceinterface.service.ICertificateRevocationService} instance.
     */
    @Async
    @EventListener(ApplicationReadyEvent.class)
    void init();

}

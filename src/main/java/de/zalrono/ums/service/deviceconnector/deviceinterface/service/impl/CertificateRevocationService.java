/*
 * Keeps an in-memory set of revoked certificate fingerprints loaded from the dispatcher management
 * client and answers revocation queries by hashing a certificate with SHA-1 and comparing hex
 * strings. init loads the list at most once per 12 hours, optionally retrying through a blocking
 * backoff helper, and sets the initialized flag after the first successful load. Fingerprints are
 * only ever added, never removed, so entries from earlier loads remain. Access to the set goes
 * through the synchronized set wrapper, while init runs behind a ReentrantLock.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.service.impl;

import de.zalrono.ums.service.deviceconnector.base.service.impl.ExecuteWithRetryBackoffServiceImpl;
import de.zalrono.ums.service.deviceconnector.deviceinterface.service.ICertificateRevocationService;
import de.zalrono.ums.service.deviceconnector.dispatcher.client.IDispatcherManagementClient;
import de.zalrono.ums.service.deviceconnector.dispatcher.exception.InternalServerErrorException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateRevocationService implements ICertificateRevocationService {

    private static final String HEX = "0123456789ABCDEF";
    private static final String IDENTIFIER = "certificateRevocationService.init";
    private static final Logger log = LoggerFactory.getLogger(CertificateRevocationService.class);

    private final Set<String> revokedFingerprints = Collections.synchronizedSet(new HashSet<>());
    private final IDispatcherManagementClient managementClient;
    private final ReentrantLock initLock = new ReentrantLock();
    private final boolean initWithRetry;

    /**
     * Stays null until a load succeeds, which forces the first init to run.
     */
    private volatile LocalDateTime lastInitTime = null;
    private volatile boolean initialized;

    public CertificateRevocationService(IDispatcherManagementClient managementClient, boolean initWithRetry) {
        this.managementClient = managementClient;
        this.initWithRetry = initWithRetry;

        this.initialized = false;
    }

    @Override
    public boolean isCertificateRevoked(X509Certificate certificate) throws CertificateEncodingException, NoSuchAlgorithmException {
        String fingerprint = determineCertificateFingerprint(certificate);

        // A synchronized set is streamed under its own lock, so an update cannot interfere
        synchronized (revokedFingerprints) {
            return revokedFingerprints.stream().anyMatch(s -> s.equalsIgnoreCase(fingerprint));
        }
    }

    @Override
    public void init() {

        // A concurrent call that finds the lock held returns at once instead of waiting, since the
        // running init fills the same set.
        if (initLock.isLocked()) {
            log.trace("Skipped init of service, init is already running.");
            return;
        }

        // Only refresh if the last successful init is older than 12 hours
        if (lastInitTime != null && !lastInitTime.isBefore(LocalDateTime.now().minus(12, ChronoUnit.HOURS))) {
            // Example: with the last success at 08:00, a call at 20:00 computes 08:00 as the
            // cutoff, isBefore is false and it returns here; any later call reloads.
            return;
        }

        log.info("Updating revoked certificates");
        log.debug("Certificate Revocation Service init started");

        try {
            initLock.lock();
            boolean success = initServiceInternal(CertificateRevocationService.IDENTIFIER);
            // A failed first attempt is retried only when initWithRetry was set;
            // initServiceInternal is handed to the helper's blocking call, so init returns only
            // after that call ends, still holding the lock.
            if (!success && initWithRetry) {
                log.trace("Retry init of service");
                ExecuteWithRetryBackoffServiceImpl executeWithRetryBackoffService = new ExecuteWithRetryBackoffServiceImpl();
                executeWithRetryBackoffService.executeWithTimeoutBlocking(IDENTIFIER, this::initServiceInternal);
            }
            log.debug("Certificate Revocation Service init done");
        } finally {
            // Unlocking in finally releases the lock even when a load throws something other than
            // InternalServerErrorException.
            initLock.unlock();
        }
    }

    /**
     * Returns the initialized flag rather than the outcome of this attempt, so once any load has
     * succeeded a later failed attempt still reports true.
     */
    private boolean initServiceInternal(String identifier) {
        try {
            List<String> currentlyRevokedFingerprints = managementClient.getAllRevokedCertificateFingerprints();

            // A null list counts as a successful load with nothing to add, so the service still
            // becomes initialized.
            if (currentlyRevokedFingerprints != null) {
                this.addRevokedFingerprints(currentlyRevokedFingerprints);
            }

            setInitialized(true);

            lastInitTime = LocalDateTime.now();
        } catch (InternalServerErrorException e) {
            // On failure the flag and lastInitTime keep their previous values, so the next init
            // call tries again.
            log.debug("Could not load the currently revoked certificates!");
        }
        return initialized;
    }

    @Override
    public void addRevokedFingerprints(List<String> fingerprints) {
        this.revokedFingerprints.addAll(fingerprints);

        log.info("Update done, adding {} revoked certificates", fingerprints.size());
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    private void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    private String determineCertificateFingerprint(X509Certificate certificate) throws NoSuchAlgorithmException, CertificateEncodingException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");

        byte[] digest = messageDigest.digest(certificate.getEncoded());
        // Example: a digest starting with bytes 0x0A and 0xFF gives "0aff..."; a SHA-1 digest has
        // 20 bytes, so the result has 40 characters.
        return getHexString(digest) != null ? getHexString(digest).toLowerCase() : "";
    }

    private String getHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        StringBuilder hex = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
            // Masking with 0xF0 before shifting drops the sign extension of negative bytes: b = -1
            // is 0xFF, (0xFF & 0xF0) >> 4 is 15 and b & 0x0F is 15, so both digits are 'F'.
            hex.append(CertificateRevocationService.HEX.charAt((b & 0xF0) >> 4)).append(CertificateRevocationService.HEX.charAt(b & 0x0F));
        }

        return hex.toString();
    }
}

/*
 * Decides whether a client certificate is acceptable by combining a date check, a signature check
 * against the trust store of a configured SSL bundle, and a revocation lookup. checkCertificate is
 * the entry point: it requires the revocation service to be initialized, then runs checkValidity
 * and only if that passes asks isRevoked. The bundle is looked up by name on every call, so the
 * trust store is fetched from SslBundles afresh rather than kept in this object.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.server;

import de.zalrono.libs.igelrest.http.IUmsHttpsBundleNameProvider;
import de.zalrono.ums.service.deviceconnector.deviceinterface.config.ClientCertificateValidationProperties;
import de.zalrono.ums.service.deviceconnector.deviceinterface.service.ICertificateRevocationService;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.ssl.NoSuchSslBundleException;
import org.springframework.boot.ssl.SslBundles;

@Slf4j
public class X509ClientCertificateChecker {

    private final ICertificateRevocationService certificateRevocationService;
    private final SslBundles sslBundles;
    private final IUmsHttpsBundleNameProvider umsHttpsBundleNameProvider;
    private final ClientCertificateValidationProperties clientCertificateValidationProperties;

    public X509ClientCertificateChecker(
            ICertificateRevocationService certificateRevocationService,
            SslBundles sslBundles,
            IUmsHttpsBundleNameProvider umsHttpsBundleNameProvider,
            ClientCertificateValidationProperties clientCertificateValidationProperties) {
        this.certificateRevocationService = certificateRevocationService;
        this.sslBundles = sslBundles;
        this.umsHttpsBundleNameProvider = umsHttpsBundleNameProvider;
        this.clientCertificateValidationProperties = clientCertificateValidationProperties;
    }

    /**
     * Delegates to the revocation service, which matches the certificate's fingerprint against its
     * set of revoked fingerprints.
     */
    public boolean isRevoked(X509Certificate certificate) throws CertificateEncodingException, NoSuchAlgorithmException {
        return certificateRevocationService.isCertificateRevoked(certificate);
    }

    /**
     * Returns true only when some trust store entry's public key verifies the certificate
     * signature. Bad dates make certificate.checkValidity throw instead of returning false, unless
     * the configuration allows expired certificates.
     */
    public boolean checkValidity(X509Certificate certificate) throws Exception {

        boolean verified = false;
        if (clientCertificateValidationProperties.isAllowExpiredCertificates()) {
            // If validation is disabled, log a warning, but continue.
            log.warn("WARNING: Client certificate detected for device {}. Connection allowed due to configuration.", certificate.getSubjectX500Principal());
        } else {
            certificate.checkValidity();
        }

        try {
            KeyStore trustStore = sslBundles.getBundle(umsHttpsBundleNameProvider.getUmsHttpsBundleName()).getStores().getTrustStore();
            Enumeration<String> aliases = trustStore.aliases();
            // Stops at the first alias whose key verifies, so the loop ends with verified true or
            // after every alias has been tried.
            while (aliases.hasMoreElements() && !verified) {
                try {
                    // A key that did not sign this certificate makes verify throw
                    // SignatureException or InvalidKeyException, which only moves on to the next
                    // alias; other exceptions from verify leave the method.
                    certificate.verify(trustStore.getCertificate(aliases.nextElement()).getPublicKey());
                    verified = true;
                } catch (SignatureException | InvalidKeyException ignore) {
                    // verified is still false
                }
            }
        } catch (NoSuchSslBundleException e) {
            // verified is still false
        }

        return verified;
    }

    public boolean checkCertificate(X509Certificate certificate) throws Exception {

        // Refuses to answer before the revocation list has loaded, since an empty set would report
        // every certificate as not revoked.
        if (!certificateRevocationService.isInitialized()) {
            throw new IllegalStateException("Certificate revocation list is not initialized.");
        }

        // The && short-circuits, so the revocation lookup runs only for certificates that passed
        // checkValidity.
        return this.checkValidity(certificate) && !this.isRevoked(certificate);
    }

}

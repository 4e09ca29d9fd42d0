/*
 * Once the application has started, outside the test and embedded profiles, this listener looks up
 * the SSL bundle named in the server SSL properties. It adds the CA certificates from an optional
 * provider to that bundle's truststore. onApplicationEvent resolves the bundle through SslBundles
 * and hands it, with the provider, to addCaCerts, which filters the certificates and writes each
 * one as a truststore entry. Missing SSL properties, a blank bundle name, a missing provider or a
 * null bundle only log a warning. A failed entry is logged and the remaining certificates are
 * still processed.
 */
package de.zalrono.ums.service.deviceconnector.security.config;

import de.zalrono.ums.service.deviceconnector.security.ssl.ICaCertsProvider;

import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.boot.ssl.SslBundle;
import org.springframework.boot.ssl.SslBundles;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
@Profile("!test & !embedded")
public class AddCaCertsForStandaloneOnStart implements ApplicationListener<ApplicationStartedEvent> {
    private static final Log log = LogFactory.getLog(AddCaCertsForStandaloneOnStart.class);

    private final ServerProperties serverProperties;
    private final SslBundles sslBundles;
    private final ICaCertsProvider caCertsProvider;

    /**
     * The provider is optional: when no bean implements ICaCertsProvider, null is injected and
     * addCaCerts only warns.
     */
    public AddCaCertsForStandaloneOnStart(ServerProperties serverProperties, SslBundles sslBundles, @Autowired(required = false) ICaCertsProvider caCertsProvider) {
        this.serverProperties = serverProperties;
        this.sslBundles = sslBundles;
        this.caCertsProvider = caCertsProvider;
    }

    @Override
    public void onApplicationEvent(ApplicationStartedEvent event) {
        log.info("Update used Server SslBundle with ca certificates. (standalone configuration)");

        // The checks run left to right, so a missing Ssl block or a blank bundle name skips the
        // update without a NullPointerException.
        if (serverProperties != null && serverProperties.getSsl() != null && StringUtils.hasText(serverProperties.getSsl().getBundle())) {
            SslBundle defaultSslBundle = this.sslBundles.getBundle(serverProperties.getSsl().getBundle());

            addCaCerts(defaultSslBundle, caCertsProvider);
        } else {
            log.warn("No ssl properties (server properties) provided.");
        }
    }

    private void addCaCerts(SslBundle sslBundle, ICaCertsProvider caCertsProvider) {
        if (caCertsProvider != null && sslBundle != null) {    // Add given CA certificates to the bundle's truststore
            log.debug("Adding CaCerts to truststore: ");
            List<X509Certificate> caCerts = caCertsProvider.getCACerts();

            // getBasicConstraints returns -1 for certificates that are not CAs, so only CA
            // certificates are kept, whatever their path length (0 included).
            caCerts.stream().filter(caCert -> caCert.getBasicConstraints() != -1).forEach(caCert -> {
                // Declared outside the try so the catch block can name the certificate in its log
                // message.
                String principalName = "";
                try {
                    principalName = caCert.getSubjectX500Principal().getName();
                    log.debug("Adding caCert for " + principalName + " to truststore");

                    // The subject DN serves as the alias, so a second trusted certificate with the
                    // same subject replaces the earlier entry.
                    sslBundle.getStores().getTrustStore().setCertificateEntry(principalName, caCert);
                } catch (KeyStoreException e) {
                    // Only this certificate is skipped; forEach goes on with the next one.
                    log.error("Failed to add caCert for " + principalName + " to truststore");
                }
            });
        } else {
            log.warn("No CaCerts provider available or no \"server.ssl.sslbundle set\": could not add ca certs.");
        }
    }
}

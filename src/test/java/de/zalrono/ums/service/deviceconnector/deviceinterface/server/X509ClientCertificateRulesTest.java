/*
 * Exercises client-certificate handling with certificates from TestPki. forwardedPrincipal runs
 * the authentication filter on a certificate placed in the X-SSL-CERT header. checker builds an
 * X509ClientCertificateChecker over the test trust store, a revocation service fed from a mocked
 * fingerprint list, and the expired-certificate switch. Each test asserts which inputs pass, fail
 * or throw.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.server;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import de.zalrono.ums.service.deviceconnector.deviceinterface.config.ClientCertificateForwardingProperties;
import de.zalrono.ums.service.deviceconnector.deviceinterface.config.ClientCertificateValidationProperties;
import de.zalrono.ums.service.deviceconnector.deviceinterface.exception.ClientCertificateParsingException;
import de.zalrono.ums.service.deviceconnector.deviceinterface.service.impl.CertificateRevocationService;
import de.zalrono.ums.service.deviceconnector.dispatcher.client.IDispatcherManagementClient;
import de.zalrono.ums.service.usg.TestPki;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.ssl.DefaultSslBundleRegistry;
import org.springframework.boot.ssl.SslBundle;
import org.springframework.boot.ssl.SslStoreBundle;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;

/**
 * The device connector's certificate rules: a certificate forwarded by a reverse proxy in a header,
 * and the checks of validity, issuer and revocation.
 */
class X509ClientCertificateRulesTest {

    /**
     * Builds PEM text: the DER bytes as MIME base64 in 64-character lines separated by newlines,
     * between the BEGIN and END lines.
     */
    private static String pem(X509Certificate certificate) throws Exception {
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(certificate.getEncoded()) + "\n-----END CERTIFICATE-----\n";
    }

    private static Object forwardedPrincipal(String encodingType, String header) {
        ClientCertificateForwardingProperties forwarding = new ClientCertificateForwardingProperties();
        forwarding.setEnabled(true);
        forwarding.setEncodingType(encodingType);
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("X-SSL-CERT", header);
        // Only getPreAuthenticatedPrincipal is called, with HttpSecurity mocked and null as the
        // second argument; forwarding is enabled so that the header is read.
        return new X509ClientCertificateAuthenticationFilter(mock(HttpSecurity.class), null, forwarding).getPreAuthenticatedPrincipal(request);
    }

    private static X509ClientCertificateChecker checker(boolean allowExpired, List<String> revoked) throws Exception {
        // The PKCS#12 trust store in the TestPki directory decides which issuers are accepted.
        KeyStore trustStore = KeyStore.getInstance(TestPki.DIR.resolve("truststore.p12").toFile(), TestPki.PASSWORD.toCharArray());
        IDispatcherManagementClient managementClient = mock(IDispatcherManagementClient.class);
        when(managementClient.getAllRevokedCertificateFingerprints()).thenReturn(revoked);
        CertificateRevocationService revocation = new CertificateRevocationService(managementClient, false);
        // Initialised here. The last assertion below builds a checker over a service that never
        // was, with null for everything else, and expects IllegalStateException.
        revocation.init();
        ClientCertificateValidationProperties validation = new ClientCertificateValidationProperties();
        validation.setAllowExpiredCertificates(allowExpired);
        // The bundle holds a trust store but no key store, and it is registered under usg, the
        // name that the supplier passed next returns.
        return new X509ClientCertificateChecker(revocation, new DefaultSslBundleRegistry("usg", SslBundle.of(SslStoreBundle.of(null, null, trustStore))),
                () -> "usg", validation);
    }

    @Test
    void forwardedCertificateIsDecodedByItsEncoding() throws Exception {
        String pem = pem(TestPki.identity("unit-fwd", false).certificate());
        String urlEncoded = URLEncoder.encode(pem, StandardCharsets.UTF_8);
        // A load balancer of that kind writes a space as %20 and leaves '+' of the base64 text as it is.
        String awsEncoded = urlEncoded.replace("+", "%20").replace("%2B", "+");

        // The expected principal is the name given to TestPki.identity.
        assertThat(forwardedPrincipal("URL_STANDARD", urlEncoded)).isEqualTo("unit-fwd");
        // url_aws in lower case still selects the same decoding as URL_AWS.
        assertThat(forwardedPrincipal("url_aws", awsEncoded)).isEqualTo("unit-fwd");
        // Without an encoding type, the header must hold the PEM text as it is.
        assertThat(forwardedPrincipal(null, pem)).isEqualTo("unit-fwd");
        // Text that decodes to no certificate raises ClientCertificateParsingException rather than
        // yielding null.
        assertThatThrownBy(() -> forwardedPrincipal("URL_AWS", "not a certificate")).isInstanceOf(ClientCertificateParsingException.class);
    }

    @Test
    void certificateMustBeCurrentTrustedAndNotRevoked() throws Exception {
        X509Certificate valid = TestPki.identity("unit-valid", false).certificate();
        // Dated one second before now; the assertions below treat it as expired.
        X509Certificate expired = TestPki.sign("CN=unit-expired", TestPki.newKeyPair(), false, false, null,
                new Date(System.currentTimeMillis() - 1_000));
        // Its issuer is not in the trust store, and the checker answers false for it rather than
        // throwing.
        X509Certificate untrusted = TestPki.sign("CN=other-ca", TestPki.newKeyPair(), true, false, null);
        TestPki.Identity revoked = TestPki.identity("unit-revoked", false);

        X509ClientCertificateChecker checker = checker(false, List.of(revoked.fingerprint()));
        assertThat(checker.checkCertificate(valid)).isTrue();
        // Expiry throws, while an untrusted or revoked certificate returns false, so callers must
        // handle both outcomes.
        assertThatThrownBy(() -> checker.checkCertificate(expired)).isInstanceOf(CertificateExpiredException.class);
        // A second checker, which allows expired certificates and has an empty revocation list,
        // accepts the same certificate.
        assertThat(checker(true, List.of()).checkCertificate(expired)).isTrue();
        assertThat(checker.checkCertificate(untrusted)).isFalse();
        assertThat(checker.checkCertificate(revoked.certificate())).isFalse();

        X509ClientCertificateChecker uninitialized = new X509ClientCertificateChecker(
                new CertificateRevocationService(mock(IDispatcherManagementClient.class), false), null, null, null);
        assertThatThrownBy(() -> uninitialized.checkCertificate(valid)).isInstanceOf(IllegalStateException.class);
    }
}

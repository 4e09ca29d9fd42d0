/*
 * Authenticates devices by X.509 client certificate. The certificate comes from the TLS connection
 * or, when forwarding is enabled and the connection has none, from a request header set by a
 * reverse proxy. Spring Security asks for the principal and the credentials separately, and each
 * method finds the certificate on its own, so a forwarded header is parsed twice. The credentials
 * are returned only after the checker accepts the certificate. Header-based logins also record the
 * unit id in the reverse-proxy cache.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.server;

import de.zalrono.ums.service.deviceconnector.deviceinterface.config.ClientCertEncodingType;
import de.zalrono.ums.service.deviceconnector.deviceinterface.config.ClientCertificateForwardingProperties;
import de.zalrono.ums.service.deviceconnector.deviceinterface.service.impl.DeviceConnectedViaReverseProxyInfoCacheService;
import de.zalrono.ums.service.deviceconnector.deviceinterface.util.PemCertChainUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Objects;

import org.springframework.core.log.LogMessage;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.authentication.preauth.x509.SubjectDnX509PrincipalExtractor;
import org.springframework.security.web.authentication.preauth.x509.X509AuthenticationFilter;
import org.springframework.security.web.authentication.preauth.x509.X509PrincipalExtractor;

public class X509ClientCertificateAuthenticationFilter extends X509AuthenticationFilter {

    private X509ClientCertificateChecker x509ClientCertificateChecker;

    private HttpSecurity http;
    /**
     * Set once the authentication manager has been read from HttpSecurity's shared objects;
     * whichever overridden method runs first does the lookup.
     */
    private boolean initialized;
    /**
     * Spring's default extractor takes the CN from the subject DN, so the principal is a String.
     */
    private X509PrincipalExtractor principalExtractor = new SubjectDnX509PrincipalExtractor();

    private ClientCertificateForwardingProperties clientCertificateForwardingProperties;

    public X509ClientCertificateAuthenticationFilter(HttpSecurity http,
                                                     X509ClientCertificateChecker x509ClientCertificateChecker,
                                                     ClientCertificateForwardingProperties clientCertificateForwardingProperties) {
        this.http = http;
        this.x509ClientCertificateChecker = x509ClientCertificateChecker;
        this.clientCertificateForwardingProperties = clientCertificateForwardingProperties;
    }

    @Override
    protected Object getPreAuthenticatedPrincipal(HttpServletRequest request) {
        if (!initialized) {
            setAuthenticationManager(http.getSharedObject(AuthenticationManager.class));
            initialized = true;
        }

        // The superclass reads the certificate that the servlet container attached to the request
        // from the TLS handshake; null means the connection carried none.
        Object authenticationPrincipal = super.getPreAuthenticatedPrincipal(request);
        // Parsing errors from the header are not caught here and propagate to the caller.
        if (authenticationPrincipal == null && clientCertificateForwardingProperties.isEnabled()) {
            X509Certificate cert = extractClientCertificateFromHeader(request);
            Object principal = cert != null ? principalExtractor.extractPrincipal(cert) : null;
            // Only header-based logins are recorded, and trimming keeps whitespace around the CN
            // out of the stored id.
            if (!Objects.isNull(principal) && principal instanceof String unitId) {
                DeviceConnectedViaReverseProxyInfoCacheService.getInstance().addUnitIdConnectedViaReverseProxy(unitId.trim());
            }
            return principal;
        }

        return authenticationPrincipal;
    }

    @Override
    protected Object getPreAuthenticatedCredentials(HttpServletRequest request) {
        if (!initialized) {
            setAuthenticationManager(http.getSharedObject(AuthenticationManager.class));
            initialized = true;
        }

        Object preAuthenticatedCredentials = super.getPreAuthenticatedCredentials(request);
        if (preAuthenticatedCredentials == null && clientCertificateForwardingProperties.isEnabled()) {
            preAuthenticatedCredentials = extractClientCertificateFromHeader(request);
        }

        // Null credentials result from a missing certificate, a certificate the checker rejects,
        // or a checker exception, which is logged instead of thrown.
        if (preAuthenticatedCredentials instanceof X509Certificate x509Certificate) {
            try {
                return x509ClientCertificateChecker.checkCertificate(x509Certificate) ? preAuthenticatedCredentials : null;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                return null;
            }
        } else {
            return null;
        }
    }

    private X509Certificate extractClientCertificateFromHeader(HttpServletRequest request) {
        // The header name is configurable; a missing header yields null, which both callers treat
        // as no certificate.
        String sslCert = request.getHeader(clientCertificateForwardingProperties.getClientCertForwardedHeader());
        logger.trace(LogMessage.format("X.509 client authentication certificate unparsed: %s", sslCert));
        if (sslCert != null) {
            String decodedCert = decodeCert(sslCert, clientCertificateForwardingProperties.getResolvedEncodingType());
            // The header may hold a whole PEM chain, and only its end-entity certificate is
            // returned; malformed text raises ClientCertificateParsingException.
            X509Certificate certificate = PemCertChainUtil.getLeaf(decodedCert);
            logger.debug(LogMessage.format("X.509 client authentication certificate:" + "%s", certificate));
            return certificate;
        } else {
            return null;
        }
    }

    private String decodeCert(String cert, ClientCertEncodingType encodingType) {
        // URL_AWS turns literal '+' into %2B before decoding, because URLDecoder reads '+' as a
        // space. For "ab+c%3D", URL_STANDARD gives "ab c=" but URL_AWS gives "ab+c=". PLAIN
        // returns the header unchanged.
        return switch (encodingType) {
            case URL_AWS -> URLDecoder.decode(cert.replace("+", "%2B"), StandardCharsets.UTF_8);
            case URL_STANDARD -> URLDecoder.decode(cert, StandardCharsets.UTF_8);
            case PLAIN -> cert;
        };
    }

}

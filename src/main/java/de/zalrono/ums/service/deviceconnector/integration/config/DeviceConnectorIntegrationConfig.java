/*
 * Wires the device-connector side: the in-process management client, the revocation service that
 * uses it, the X.509 checker built on the server's SSL bundle, and the security filter chain. The
 * beans build on one another in that order: the client feeds the revocation service, which feeds
 * both the checker and the socket filter. The finished chain is wrapped in a FilterChainProxy
 * under a fixed bean name, so a DelegatingFilterProxy registered in the root context can find it
 * by that name.
 */
package de.zalrono.ums.service.deviceconnector.integration.config;

import de.zalrono.libs.igelrest.http.IUmsHttpsBundleNameProvider;
import de.zalrono.ums.service.deviceconnector.deviceinterface.config.ClientCertificateForwardingProperties;
import de.zalrono.ums.service.deviceconnector.deviceinterface.config.ClientCertificateValidationProperties;
import de.zalrono.ums.service.deviceconnector.deviceinterface.server.X509ClientCertificateAuthenticationFilter;
import de.zalrono.ums.service.deviceconnector.deviceinterface.server.X509ClientCertificateChecker;
import de.zalrono.ums.service.deviceconnector.deviceinterface.service.ICertificateRevocationService;
import de.zalrono.ums.service.deviceconnector.deviceinterface.service.impl.CertificateRevocationService;
import de.zalrono.ums.service.deviceconnector.dispatcher.client.IDispatcherManagementClient;
import de.zalrono.ums.service.deviceconnector.est.server.RestUriConstants;
import de.zalrono.ums.service.deviceconnector.integration.client.impl.DispatcherManagementInternalClient;
import de.zalrono.ums.service.deviceconnector.integration.filter.DeviceConnectSocketFilter;
import de.zalrono.ums.service.usg.management.service.IUsgDispatcherManagementService;
import de.zalrono.ums.service.usg.security.service.impl.UnifiedProtocolAuthUserDetailsService;
import de.zalrono.ums.service.usg.usginterface.IManagementWebSocketService;
import de.zalrono.ums.service.usg.usginterface.authentication.AuthorityRole;

import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.ssl.SslBundles;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.security.web.authentication.Http403ForbiddenEntryPoint;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationProvider;
import org.springframework.security.web.authentication.preauth.x509.X509AuthenticationFilter;
import org.springframework.security.web.util.matcher.OrRequestMatcher;

import static org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher.withDefaults;

/**
 * The in-process clients and the security of the device-connector servlet: devices and the UMS
 * authenticate with X.509 client certificates. Its filter is registered in front of that servlet
 * under the name {@link #DEVICE_CONNECTOR_SECURITY_FILTER}.
 */
@Configuration
@EnableWebSecurity
public class DeviceConnectorIntegrationConfig {

    /**
     * The root's DelegatingFilterProxy looks this bean up by this name, so the bean name and the
     * proxy must always agree.
     */
    public static final String DEVICE_CONNECTOR_SECURITY_FILTER = "deviceConnectorSecurityFilter";

    @Bean
    public IDispatcherManagementClient dispatcherManagementClient(IUsgDispatcherManagementService usgDispatcherManagementService) {
        return new DispatcherManagementInternalClient(usgDispatcherManagementService);
    }

    // Created here, where @EnableAsync holds, so init() runs off the caller's thread.
    @Bean
    public ICertificateRevocationService certificateRevocationService(IDispatcherManagementClient dispatcherManagementClient) {
        return new CertificateRevocationService(dispatcherManagementClient, true);
    }

    // The trust store of the server's own SSL bundle verifies the client certificates.
    @Bean
    public IUmsHttpsBundleNameProvider umsHttpsBundleNameProvider(ServerProperties serverProperties) {
        // The bundle name is read on each call rather than at bean creation; getSsl() must be
        // non-null at that point, or the call throws NullPointerException.
        return () -> serverProperties.getSsl().getBundle();
    }

    /**
     * The checker combines the revocation service, the trust material of the bundle named by the
     * provider, and the validation properties. It is handed to the certificate filter below and is
     * not called in this class.
     */
    @Bean
    public X509ClientCertificateChecker x509ClientCertificateChecker(ICertificateRevocationService certificateRevocationService,
            SslBundles sslBundles, IUmsHttpsBundleNameProvider umsHttpsBundleNameProvider,
            ClientCertificateValidationProperties clientCertificateValidationProperties) {
        return new X509ClientCertificateChecker(certificateRevocationService, sslBundles, umsHttpsBundleNameProvider,
                clientCertificateValidationProperties);
    }

    @Bean(DEVICE_CONNECTOR_SECURITY_FILTER)
    public FilterChainProxy deviceConnectorSecurityFilter(HttpSecurity http, X509ClientCertificateChecker x509ClientCertificateChecker,
            ClientCertificateForwardingProperties clientCertificateForwardingProperties,
            IManagementWebSocketService managementWebSocketService,
            ICertificateRevocationService certificateRevocationService) throws Exception {
        // The identity comes from the certificate filter rather than from a password check;
        // UnifiedProtocolAuthUserDetailsService turns that identity into the authorities that the
        // rules below test.
        PreAuthenticatedAuthenticationProvider provider = new PreAuthenticatedAuthenticationProvider();
        provider.setPreAuthenticatedUserDetailsService(new UnifiedProtocolAuthUserDetailsService());
        http.securityMatcher(new OrRequestMatcher(withDefaults().matcher("/device/**"), withDefaults().matcher("/connector/**")))
                .csrf(AbstractHttpConfigurer::disable)
                .authenticationProvider(provider)
                .addFilterAt(new X509ClientCertificateAuthenticationFilter(http, x509ClientCertificateChecker,
                        clientCertificateForwardingProperties), X509AuthenticationFilter.class)
                .addFilterBefore(new DeviceConnectSocketFilter(managementWebSocketService, certificateRevocationService),
                        X509AuthenticationFilter.class)
                .exceptionHandling(exceptions -> exceptions.authenticationEntryPoint(new Http403ForbiddenEntryPoint()))
                // The CA certificates, the first enrollment and the discovery carry their own
                // Authorization, which the UMS checks.
                .authorizeHttpRequests(requests -> requests
                        .requestMatchers(withDefaults().matcher(HttpMethod.GET, RestUriConstants.REQUEST_MAPPING + RestUriConstants.GET_CACERTS),
                                withDefaults().matcher(HttpMethod.POST, RestUriConstants.REQUEST_MAPPING + RestUriConstants.SIMPLE_ENROLLMENT),
                                withDefaults().matcher("/device/ums/discovery/**")).permitAll()
                        .requestMatchers(withDefaults().matcher("/connector/**"))
                        .hasAuthority(AuthorityRole.AUTHORITY_ROLE_UNIFIED_PROTOCOL_UMS_NAME)
                        .anyRequest().hasAuthority(AuthorityRole.AUTHORITY_ROLE_UNIFIED_PROTOCOL_DEVICE_NAME));
        // http.build() produces one SecurityFilterChain, and the FilterChainProxy wraps it as a
        // servlet Filter that the DelegatingFilterProxy can delegate to.
        return new FilterChainProxy(http.build());
    }
}

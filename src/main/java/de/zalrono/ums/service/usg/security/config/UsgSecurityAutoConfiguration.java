/*
 * Registers default Spring beans for the USG security layer: a user administration service, a
 * request-context listener, two loggers, a client-certificate check interceptor, a process-id
 * registry and a security logging lookup. Dependencies are passed as bean-method parameters, so
 * Spring builds the registry and device log before the beans that need them, whatever the
 * declaration order.
 */
package de.zalrono.ums.service.usg.security.config;

import de.zalrono.ums.log.logger.CommunicationLog;
import de.zalrono.ums.log.logger.DeviceAuthenticationLog;
import de.zalrono.ums.service.usg.security.UsgSecurity;
import de.zalrono.ums.service.usg.security.interceptor.ClientCertCheckInterceptor;
import de.zalrono.ums.service.usg.security.repository.UserCacheRepository;
import de.zalrono.ums.service.usg.security.service.IUmsProcessIdsRegistry;
import de.zalrono.ums.service.usg.security.service.UserAdminService;
import de.zalrono.ums.service.usg.security.service.impl.UmsProcessIdsRegistry;
import de.zalrono.ums.service.usg.security.service.impl.UserAdminServiceImpl;
import de.zalrono.ums.service.usg.security.utils.SecurityLoggingLookup;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.web.context.request.RequestContextListener;

/**
 * Auto-configuration for USG security that also component-scans the UsgSecurity package; each bean
 * here backs off when the application defines its own of that type.
 */
@AutoConfiguration
@ComponentScan(basePackageClasses = UsgSecurity.class)
@Slf4j
public class UsgSecurityAutoConfiguration {

    /**
     * Runs once when the context instantiates this configuration, and shows only with debug
     * logging enabled.
     */
    public UsgSecurityAutoConfiguration() {
        log.debug("Configuring usg security.");
    }

    /**
     * The missing-bean check matches on the declared return type, so any application bean of type
     * UserAdminService replaces this one. UserCacheRepository is not defined here and must come
     * from the context, or startup fails.
     */
    @Bean
    @ConditionalOnMissingBean
    public UserAdminService userAdminService(UserCacheRepository userCacheRepository,
                                             IUmsProcessIdsRegistry umsProcessIdsRegistry) {
        return new UserAdminServiceImpl(userCacheRepository, umsProcessIdsRegistry);
    }

    /**
     * Binds the current request to the handling thread so request-scoped lookups work outside the
     * web layer.
     */
    @Bean
    @ConditionalOnMissingBean
    public RequestContextListener requestContextListener() {
        return new RequestContextListener();
    }

    @Bean
    @ConditionalOnMissingBean
    public DeviceAuthenticationLog deviceAuthenticationLog() {
        // Unless replaced, this instance is the one injected into clientCertCheckInterceptor.
        return new DeviceAuthenticationLog();
    }

    @Bean
    @ConditionalOnMissingBean
    public CommunicationLog communicationLog() {
        return new CommunicationLog();
    }

    @Bean
    @ConditionalOnMissingBean
    public ClientCertCheckInterceptor clientCertCheckInterceptor(DeviceAuthenticationLog deviceAuthenticationLog,
                                                                 IUmsProcessIdsRegistry umsProcessIdsRegistry) {
        // Receives the same singleton registry as userAdminService, so both see one shared set of
        // process ids.
        return new ClientCertCheckInterceptor(deviceAuthenticationLog, umsProcessIdsRegistry);
    }

    /**
     * userAdminService, clientCertCheckInterceptor and the repositories all receive this one
     * registry unless another is defined.
     */
    @Bean
    @ConditionalOnMissingBean
    public IUmsProcessIdsRegistry umsProcessIdsRegistry() {
        return new UmsProcessIdsRegistry();
    }

    @Bean
    @ConditionalOnMissingBean
    public SecurityLoggingLookup securityLoggingLookup() {
        // Has no dependencies, so it can be created at any point during startup.
        return new SecurityLoggingLookup();
    }
}

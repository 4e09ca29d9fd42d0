/*
 * Binds igel.client-certificate settings, with Lombok generating the accessors, and logs a warning
 * once at startup if expired client certificates are allowed.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.config;

import jakarta.annotation.PostConstruct;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "igel.client-certificate")
@Slf4j
@Getter
@Setter
public class ClientCertificateValidationProperties {

    private boolean allowExpiredCertificates = false;

    /**
     * Runs after Spring has bound the properties, so the check sees the configured value rather
     * than the default.
     */
    @PostConstruct
    public void checkAllowExpiredCertificates() {
        if (allowExpiredCertificates) {
            log.warn("WARNING: 'allowexpiredcertificates' is enabled!");
        }
    }

}

package de.zalrono.ums.service.usg.security.properties;

import de.zalrono.ums.service.deviceconnector.deviceinterface.config.ClientCertificateValidationProperties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The client certificate setting that the device connector enforces (igel.client-certificate), as
 * the USG interface reports it: a bean of the USG side, which does not see the device connector's.
 */
@Component
@ConfigurationProperties(prefix = "igel.client-certificate")
public class USGClientCertificateValidationProperties extends ClientCertificateValidationProperties {
}

package de.zalrono.ums.service.usg.security.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The client certificate setting that the device connector enforces (igel.client-certificate), as
 * the USG interface reports it.
 */
@Component
@ConfigurationProperties(prefix = "igel.client-certificate")
public class USGClientCertificateValidationProperties {

    private boolean allowExpiredCertificates = false;

    public boolean isAllowExpiredCertificates() {
        return allowExpiredCertificates;
    }

    public void setAllowExpiredCertificates(boolean allowExpiredCertificates) {
        this.allowExpiredCertificates = allowExpiredCertificates;
    }
}

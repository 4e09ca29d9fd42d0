/*
 * Binds the usg.* properties into a Spring bean with JavaBean accessors.
 */
package de.zalrono.ums.service.usg.security.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Settings of this gateway; usgId identifies it in every STOMP header, status and log line.
 */
@Component
@ConfigurationProperties(prefix = "usg")
public class USGProperties {

    /**
     * Has no default and stays null until usg.usg-id is set.
     */
    private String usgId;

    /** The one-time password with which a UMS pairs under prod; no default. */
    private String umsOneTimePassword;

    public String getUsgId() {
        return usgId;
    }

    public void setUsgId(String usgId) {
        this.usgId = usgId;
    }

    /**
     * Returns null when the property is unset, so callers must handle a missing password.
     */
    public String getUmsOneTimePassword() {
        return umsOneTimePassword;
    }

    public void setUmsOneTimePassword(String umsOneTimePassword) {
        this.umsOneTimePassword = umsOneTimePassword;
    }
}

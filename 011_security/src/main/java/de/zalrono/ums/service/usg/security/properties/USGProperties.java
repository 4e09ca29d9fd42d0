package de.zalrono.ums.service.usg.security.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Settings of this gateway; usgId identifies it in every STOMP header, status and log line.
 */
@Component
@ConfigurationProperties(prefix = "usg")
public class USGProperties {

    private String usgId;

    public String getUsgId() {
        return usgId;
    }

    public void setUsgId(String usgId) {
        this.usgId = usgId;
    }
}

/*
 * Adds the security logging flag on top of the features list and connection limit kept by
 * ConfigurationDtoV2, with constructors that forward to the matching parent constructor.
 */
package de.zalrono.ums.service.usg.usginterface.dto.websocket;

import java.util.List;

/**
 * Extends {@link ConfigurationDtoV2} with the security logging flag.
 */
public class ConfigurationDtoV3 extends ConfigurationDtoV2 {
    private boolean isSecurityLoggingActive;

    public ConfigurationDtoV3() {
    }

    public ConfigurationDtoV3(List<UMSFeatures> umsSupportedFeatures, int maxIcgConnectionsLimit, boolean isSecurityLoggingActive) {
        super(umsSupportedFeatures, maxIcgConnectionsLimit);
        this.isSecurityLoggingActive = isSecurityLoggingActive;
    }

    /**
     * Uses the parent one-argument constructor, so the connection limit stays 0 unless it is set
     * later.
     */
    public ConfigurationDtoV3(List<UMSFeatures> umsSupportedFeatures, boolean isSecurityLoggingActive) {
        super(umsSupportedFeatures);
        this.isSecurityLoggingActive = isSecurityLoggingActive;
    }

    public boolean isSecurityLoggingActive() {
        return isSecurityLoggingActive;
    }

    public void setSecurityLoggingActive(boolean securityLoggingActive) {
        isSecurityLoggingActive = securityLoggingActive;
    }
}

/*
 * Holds the list of UMS features and the ICG connection limit, and is extended by
 * ConfigurationDtoV3.
 */
package de.zalrono.ums.service.usg.usginterface.dto.websocket;

import java.util.List;

/**
 * Configuration carrying the features supported by UMS and the ICG connection limit.
 */
public class ConfigurationDtoV2 extends AbstractConfigurationDto {
    /**
     * Null when built by the no-argument constructor; a list passed in is stored as given, not
     * copied.
     */
    private List<UMSFeatures> umsSupportedFeatures;
    private int maxIcgConnectionsLimit;

    public ConfigurationDtoV2(List<UMSFeatures> umsSupportedFeatures, int maxIcgConnectionsLimit) {
        this.umsSupportedFeatures = umsSupportedFeatures;
        this.maxIcgConnectionsLimit = maxIcgConnectionsLimit;
    }

    /**
     * Leaves maxIcgConnectionsLimit at the int default 0, which setMaxIcgConnectionsLimit can fill
     * afterwards.
     */
    public ConfigurationDtoV2(List<UMSFeatures> umsSupportedFeatures) {
        this.umsSupportedFeatures = umsSupportedFeatures;
    }

    public ConfigurationDtoV2() {
    }

    public List<UMSFeatures> getUmsSupportedFeatures() {
        return umsSupportedFeatures;
    }

    public int getMaxIcgConnectionsLimit() {
        return maxIcgConnectionsLimit;
    }

    public void setMaxIcgConnectionsLimit(int maxIcgConnectionsLimit) {
        this.maxIcgConnectionsLimit = maxIcgConnectionsLimit;
    }
}

/*
 * Tracks which UMSFeatures values have been added and an ICG connection limit, so each
 * is...Supported method answers either by set membership or, for the limit, by whether it is
 * positive.
 */
package de.zalrono.ums.service.usg.usginterface.dto.websocket;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class UmsSupportedFeatures {

    /**
     * Synchronized so that concurrent adds and contains checks on this shared bean do not corrupt
     * the set; adding a feature twice keeps a single entry.
     */
    private Set<UMSFeatures> supportedFeatures = Collections.synchronizedSet(new HashSet<>());

    /**
     * -1 means no limit has been set; for example, a limit of 5 makes
     * isLimitMaxIcgConnectionsSupported true, while 0 or -1 makes it false.
     */
    private int maxIcgConnectionsLimit = -1;

    public void addSupportedFeatures(List<UMSFeatures> supportedFeatures) {
        // A null list is ignored, and this class has no way to remove features once added.
        if (supportedFeatures != null) {
            this.supportedFeatures.addAll(supportedFeatures);
        }
    }

    public boolean isIgnoreUnknownJsonPropertiesSupported() {
        return supportedFeatures.contains(UMSFeatures.IGNORE_UNKOWN_JSON_PROPERTIES);
    }

    public boolean isUserUploadViaRestSupported() {
        return supportedFeatures.contains(UMSFeatures.UPLOAD_USERS_VIA_REST);
    }

    public boolean isLimitMaxIcgConnectionsSupported() {
        return maxIcgConnectionsLimit > 0;
    }

    public int getMaxIcgConnectionsLimit() {
        return maxIcgConnectionsLimit;
    }

    public void setMaxIcgConnectionsLimit(int maxIcgConnectionsLimit) {
        this.maxIcgConnectionsLimit = maxIcgConnectionsLimit;
    }

    public boolean isRemoteSecurityLoggingSupported() {
        return supportedFeatures.contains(UMSFeatures.REMOTE_SECURITY_LOGGING);
    }
}

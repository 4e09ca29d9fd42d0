/*
 * Writes device authentication failures at error level through SLF4J, naming the failed action and
 * the reason, optionally with a unit id.
 */
package de.zalrono.ums.log.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DeviceAuthenticationLog {

    private static final Logger deviceAuthLog = LoggerFactory.getLogger(DeviceAuthenticationLog.class);

    public void logError(String action, String reason) {
        deviceAuthLog.error(" Action: {} failed. Reason: {}", action, reason);
    }

    /**
     * The placeholders are filled in the order action, unitId, reason, which differs from the
     * parameter order.
     */
    public void logError(String unitId, String action, String reason) {
        deviceAuthLog.error(" Action: {} failed for UnitId: {}. Reason:  {}", action, unitId, reason);

    }


}

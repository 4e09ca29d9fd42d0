/*
 * Declares logging a unit's device command and sending log messages onward.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.service;

public interface IUnifiedLoggingService {

    void logDeviceCommand(String unitId, String finalCommand);

    void sendLogMessagesToUnifiedLogging();
}

/*
 * Declares creation of a port forwarding event for a command and unit, and its deletion by command
 * id alone.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.service;

import de.zalrono.ums.service.deviceconnector.dispatcher.exception.InternalServerErrorException;

public interface IPortforwardingEventService {
    void createPortforwardingEvent(String commandId, String unitId) throws InternalServerErrorException;
    void deletePortforwardingEvent(String commandId);
}

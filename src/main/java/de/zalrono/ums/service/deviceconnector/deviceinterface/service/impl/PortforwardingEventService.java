/*
 * Forwards port forwarding event creation and deletion to the dispatcher management client.
 * Creation wraps the command id and unit id in a PortforwardingEventDto together with this
 * connector's process id taken from configuration; deletion sends only the command id.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.service.impl;

import de.zalrono.ums.service.deviceconnector.deviceinterface.config.ServiceBaseConfig;
import de.zalrono.ums.service.deviceconnector.deviceinterface.service.IPortforwardingEventService;
import de.zalrono.ums.service.deviceconnector.dispatcher.client.IDispatcherManagementClient;
import de.zalrono.ums.service.deviceconnector.dispatcher.exception.InternalServerErrorException;
import de.zalrono.ums.unifiedprotocol.data.dto.PortforwardingEventDto;

import org.springframework.stereotype.Service;

@Service
public class PortforwardingEventService implements IPortforwardingEventService {
    private final IDispatcherManagementClient managementClient;
    private final ServiceBaseConfig config;

    public PortforwardingEventService(IDispatcherManagementClient managementClient, ServiceBaseConfig config) {
        this.managementClient = managementClient;
        this.config = config;
    }

    @Override
    public void createPortforwardingEvent(String commandId, String unitId) throws InternalServerErrorException {
        // The process id is read from config on each call, so the event always carries whatever
        // value the config returns at that moment.
        PortforwardingEventDto portforwardingEventDto = PortforwardingEventDto.builder()
                .commandId(commandId)
                .unitId(unitId)
                .processId(config.getConnectorProcessId())
                .build();

        // Any InternalServerErrorException from the client reaches the caller unchanged, since the
        // method neither catches nor wraps it.
        managementClient.sendCreatePortforwardingEvent(portforwardingEventDto);
    }

    @Override
    public void deletePortforwardingEvent(String commandId) {
        managementClient.sendDeletePortforwardingEvent(commandId);
    }
}

/*
 * Adapts the device connector's dispatcher client interface to the in-process USG dispatcher
 * service. Each call passes its argument straight to the injected IUsgDispatcherService and
 * returns that service's result unchanged, so no conversion or extra handling happens here.
 */
package de.zalrono.ums.service.deviceconnector.integration.client.impl;

import de.zalrono.ums.service.deviceconnector.dispatcher.client.IDispatcherSenderClient;
import de.zalrono.ums.service.usg.connector.service.IUsgDispatcherService;
import de.zalrono.ums.unifiedprotocol.data.dto.CommandDto;
import de.zalrono.ums.unifiedprotocol.data.dto.CommandWrapperDto;

import java.util.Optional;

/**
 * Implementation of the {@link IDispatcherSenderClient} for the device-connector.
 * Internal communication between the device interface and UMS is done in-process.
 */
public class DispatcherSenderInternalClient implements IDispatcherSenderClient {

    private IUsgDispatcherService dispatcherService;

    public DispatcherSenderInternalClient(IUsgDispatcherService dispatcherService) {
        this.dispatcherService = dispatcherService;
    }

    @Override
    public void sendCommandResponse(CommandDto commandDto) {
        dispatcherService.sendCommandResponse(commandDto);
    }

    @Override
    public Optional<CommandDto> sendCommandRequest(CommandWrapperDto commandWrapperDto) {
        // The Optional comes from the dispatcher service as it is, so an empty result is passed on
        // and not replaced.
        return dispatcherService.sendCommandRequest(commandWrapperDto);
    }
}

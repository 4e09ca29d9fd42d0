package de.zalrono.ums.service.deviceconnector.dispatcher.client;

import de.zalrono.ums.unifiedprotocol.data.dto.CommandDto;
import de.zalrono.ums.unifiedprotocol.data.dto.CommandWrapperDto;

import java.util.Optional;

/**
 * A request may get no reply, so callers must handle an empty Optional. A response returns
 * nothing.
 */
public interface IDispatcherSenderClient {

    /**
     * Sends a command request.
     *
     * @param commandWrapperDto The command request to send.
     * @return An optional CommandDto containing the response.
     */
    Optional<CommandDto> sendCommandRequest(CommandWrapperDto commandWrapperDto);

    /**
     * Sends a command response.
     *
     * @param commandDto The command response.
     */
    void sendCommandResponse(CommandDto commandDto);
}

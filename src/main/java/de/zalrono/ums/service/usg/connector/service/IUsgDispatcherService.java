/*
 * Sends commands towards the connector; requests may produce an immediate error response, while
 * responses return nothing.
 */
package de.zalrono.ums.service.usg.connector.service;

import de.zalrono.ums.unifiedprotocol.data.dto.CommandDto;
import de.zalrono.ums.unifiedprotocol.data.dto.CommandWrapperDto;

import java.util.Optional;

public interface IUsgDispatcherService {

    Optional<CommandDto> sendCommandRequest(CommandWrapperDto commandWrapperDto);

    void sendCommandResponse(CommandDto commandDto);
}

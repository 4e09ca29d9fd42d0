/*
 * Declares the HTTP GET endpoint that clients poll to receive the next queued command.
 */
package de.zalrono.ums.service.usg.connector.controller;

import de.zalrono.libs.icg.data.dto.UsgCommandTransferDto;

import org.springframework.web.bind.annotation.GetMapping;

public interface IUsgConnectorController {

    @GetMapping(value = "/icg/connector/getnextcommand")
    UsgCommandTransferDto getNextCommand() throws InterruptedException;
}

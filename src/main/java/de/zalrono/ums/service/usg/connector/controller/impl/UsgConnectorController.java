/*
 * Handles the polling endpoint by pulling one command from the injected queue per request. With
 * UsgFiFoCommandQueue the request can wait up to 60 seconds and then returns null when nothing
 * arrived.
 */
package de.zalrono.ums.service.usg.connector.controller.impl;

import de.zalrono.libs.icg.data.dto.UsgCommandTransferDto;
import de.zalrono.ums.service.usg.connector.controller.IUsgConnectorController;
import de.zalrono.ums.service.usg.connector.service.IUsgCommandQueue;

import org.springframework.web.bind.annotation.RestController;

@RestController
public class UsgConnectorController implements IUsgConnectorController {

    private IUsgCommandQueue usgCommandQueue;

    public UsgConnectorController(IUsgCommandQueue usgCommandQueue) {
        this.usgCommandQueue = usgCommandQueue;
    }

    @Override
    public UsgCommandTransferDto getNextCommand() throws InterruptedException {
        return usgCommandQueue.pullCommand();
    }
}

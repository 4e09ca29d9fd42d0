/*
 * Answers a status request from the UMS by calling StatusService with the requesting session's
 * Principal. No headers or payload are read, so the request body has no effect on what is sent.
 */
package de.zalrono.ums.service.usg.usginterface.controller.websocket;

import de.zalrono.ums.service.usg.usginterface.service.StatusService;

import java.security.Principal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.stereotype.Controller;

@Controller
public class StatusController {
    private StatusService statusService;

    @Autowired
    public StatusController(StatusService statusService) {
        this.statusService = statusService;
    }

    @MessageMapping("/ums/status")
    public void sendStatusToUms(Principal principal) {
        statusService.sendStatus(principal);
    }
}

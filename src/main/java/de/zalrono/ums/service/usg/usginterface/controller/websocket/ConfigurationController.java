/*
 * Forwards configuration payloads from the UMS to ConfigurationService as raw bytes. Unlike the
 * other handlers, it reads no STOMP headers or Principal, so neither the sender nor the target is
 * passed on.
 */
package de.zalrono.ums.service.usg.usginterface.controller.websocket;

import de.zalrono.ums.service.usg.usginterface.service.ConfigurationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.stereotype.Controller;

@Controller
public class ConfigurationController {

    private ConfigurationService configurationService;

    @Autowired
    public ConfigurationController(ConfigurationService configurationService) {

        this.configurationService = configurationService;

    }

    @MessageMapping("/ums/configuration")
    public void changeConfiguration(byte [] payload) {
        configurationService.changeConfiguration(payload);
    }
}

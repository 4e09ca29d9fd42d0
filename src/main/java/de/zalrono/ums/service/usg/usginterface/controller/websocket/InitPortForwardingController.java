/*
 * Takes a port-forwarding request from the UMS and rebuilds its headers with the gateway id. It
 * replaces their endpoint with the one MessageSubType gives for COMMAND, then passes headers, raw
 * bytes and Principal to PortForwardingService.
 */
package de.zalrono.ums.service.usg.usginterface.controller.websocket;

import de.zalrono.ums.service.usg.security.properties.USGProperties;
import de.zalrono.ums.service.usg.usginterface.messages.MessageSubType;
import de.zalrono.ums.service.usg.usginterface.messages.UsgStompHeaders;
import de.zalrono.ums.service.usg.usginterface.service.PortForwardingService;

import java.security.Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.stereotype.Controller;

/**
 * entry point for initializing TC port forwarding
 */
@Controller
@SuppressWarnings("unused")
public class InitPortForwardingController {

    private final static Logger LOGGER = LoggerFactory.getLogger(InitPortForwardingController.class);

    private PortForwardingService portForwardingService;
    private USGProperties usgProperties;

    @Autowired
    private InitPortForwardingController(PortForwardingService portForwardingService, USGProperties usgProperties) {
        this.portForwardingService = portForwardingService;
        this.usgProperties = usgProperties;
    }

    @MessageMapping("/ums/portforward")
    public void initPortForwarding(StompHeaderAccessor stompHeaderAccessors, byte[] bytes, Principal principal) {
        UsgStompHeaders usgStompHeaders = new UsgStompHeaders(stompHeaderAccessors, usgProperties.getUsgId());

        // The recipient header is what gets logged as the thin client's unit id.
        LOGGER.debug("Initializing port forwarding for tc with unit id {}", usgStompHeaders.getRecipient());

        // The endpoint is set before the service call, so PortForwardingService receives the
        // endpoint for the COMMAND type rather than whatever the header object held before.
        usgStompHeaders.setEndpoint(MessageSubType.getEndPointBasedOnType(MessageSubType.COMMAND));

        portForwardingService.initTCPortForwarding(usgStompHeaders, bytes, principal);
    }
}

/*
 * Relays command payloads between the UMS and thin clients over STOMP. Each handler wraps the
 * incoming frame's headers and this gateway's configured id in a UsgStompHeaders, logs origin and
 * recipient, and hands headers, raw bytes and the sender's Principal to GatewayService.
 * GatewayService then chooses the outbound path. The payload is never parsed or changed here.
 */
package de.zalrono.ums.service.usg.usginterface.controller.websocket;

import de.zalrono.ums.service.usg.security.properties.USGProperties;
import de.zalrono.ums.service.usg.usginterface.messages.UsgStompHeaders;
import de.zalrono.ums.service.usg.usginterface.service.GatewayService;

import java.security.Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.stereotype.Controller;

@Controller
public class CommandController {

    private final static Logger LOGGER = LoggerFactory.getLogger(CommandController.class);

    /**
     * Set once by the constructor and only read by the two handlers.
     */
    private GatewayService gatewayService;
    private USGProperties usgProperties;

    @Autowired
    public CommandController(GatewayService gatewayService,
                             USGProperties usgProperties) {
        this.gatewayService = gatewayService;
        this.usgProperties = usgProperties;
    }

    @MessageMapping("/ums/command")
    public void sendMessageFromUmsToThinClient(StompHeaderAccessor stompHeaderAccessors, byte[] bytes, Principal principal) {

        // A new header object is built for every frame, so no header state carries over between
        // messages.
        UsgStompHeaders usgStompHeaders = new UsgStompHeaders(stompHeaderAccessors, usgProperties.getUsgId());

        LOGGER.debug("Received command from UMS with origin: \'{}\' and recipient: \'{}\'", usgStompHeaders.getOrigin(), usgStompHeaders.getRecipient());

        // The route alone fixes the direction: everything arriving on the UMS command route goes
        // to the thin-client side.
        gatewayService.sendMessageToThinClient(usgStompHeaders, bytes, principal);
    }

    @MessageMapping("/thinclient/command")
    public void sendMessageFromThinClientToUms(StompHeaderAccessor stompHeaderAccessors, byte[] bytes, Principal principal) {

        UsgStompHeaders usgStompHeaders = new UsgStompHeaders(stompHeaderAccessors, usgProperties.getUsgId());

        LOGGER.debug("Received command from ThinClient with origin: \'{}\' and recipient: \'{}\'", usgStompHeaders.getOrigin(), usgStompHeaders.getRecipient());

        gatewayService.sendMessageToUms(usgStompHeaders, bytes, principal);
    }
}

/*
 * Relays development messages between the UMS, a console and thin clients, in the same way the
 * command routes do. Each handler builds a UsgStompHeaders from the frame and the gateway id, logs
 * origin and recipient, and hands the headers, unchanged bytes and Principal to GatewayService.
 * The route decides the direction: the thin-client route goes to the UMS, while both the UMS and
 * console routes go to the thin client.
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
@SuppressWarnings("unused")
public class DevelopController {

    private final static Logger LOGGER = LoggerFactory.getLogger(DevelopController.class);

    /**
     * Set by Spring through the constructor and only read afterwards.
     */
    private GatewayService gatewayService;
    private USGProperties usgProperties;

    @Autowired
    public DevelopController(GatewayService gatewayService, USGProperties usgProperties) {
        this.gatewayService = gatewayService;
        this.usgProperties = usgProperties;
    }

    @MessageMapping("/thinclient/develop")
    public void sendMessageFromThinClientToUms(StompHeaderAccessor stompHeaderAccessors, byte[] bytes, Principal principal) {

        UsgStompHeaders usgStompHeaders = new UsgStompHeaders(stompHeaderAccessors, usgProperties.getUsgId());

        // These locals exist only for the log line below; GatewayService receives the whole header
        // object, not these values.
        String recipient = usgStompHeaders.getRecipient();
        String origin = usgStompHeaders.getOrigin();

        LOGGER.debug("Received message with 'DevelopDto' from ThinClient with origin: \'{}\' and recipient: \'{}\'", origin, recipient);

        gatewayService.sendMessageToUms(usgStompHeaders, bytes, principal);
    }

    @MessageMapping("/ums/develop")
    public void sendMessageFromUmsToThinClient(StompHeaderAccessor stompHeaderAccessors, byte[] bytes, Principal principal) {

        UsgStompHeaders usgStompHeaders = new UsgStompHeaders(stompHeaderAccessors, usgProperties.getUsgId());

        LOGGER.debug("Received message with 'DevelopDto' from UMS with origin: \'{}\' and recipient: \'{}\'", usgStompHeaders.getOrigin(), usgStompHeaders.getRecipient());

        gatewayService.sendMessageToThinClient(usgStompHeaders, bytes, principal);
    }

    /**
     * A console message takes the same GatewayService call as the UMS route above, so within this
     * class only the log text tells the two routes apart.
     */
    @MessageMapping("/console/develop")
    public void sendMessageFromConsoleToThinClient(StompHeaderAccessor stompHeaderAccessors, byte[] bytes, Principal principal) {

        UsgStompHeaders usgStompHeaders = new UsgStompHeaders(stompHeaderAccessors, usgProperties.getUsgId());

        LOGGER.debug("Received message with 'DevelopDto' from Console with origin: \'{}\' and recipient: \'{}\'", usgStompHeaders.getOrigin(), usgStompHeaders.getRecipient());

        gatewayService.sendMessageToThinClient(usgStompHeaders, bytes, principal);
    }
}

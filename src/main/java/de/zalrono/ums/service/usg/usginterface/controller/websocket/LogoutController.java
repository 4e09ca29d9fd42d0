/*
 * Handles logout messages arriving from a thin client, the UMS or a console. All three handlers do
 * the same work: build UsgStompHeaders from the frame and the gateway id, log origin and
 * recipient, and call ConnectionService.logout with the sender's Principal and the recipient
 * header. The payload bytes are accepted but never read, so the message content has no effect on
 * the logout.
 */
package de.zalrono.ums.service.usg.usginterface.controller.websocket;

import de.zalrono.ums.service.usg.security.properties.USGProperties;
import de.zalrono.ums.service.usg.usginterface.messages.UsgStompHeaders;
import de.zalrono.ums.service.usg.usginterface.service.ConnectionService;

import java.security.Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.stereotype.Controller;

@Controller
@SuppressWarnings("unused")
public class LogoutController {

    private final static Logger LOGGER = LoggerFactory.getLogger(LogoutController.class);

    private ConnectionService connectionService;
    private USGProperties usgProperties;

    @Autowired
    public LogoutController(ConnectionService connectionService, USGProperties usgProperties) {
        this.connectionService = connectionService;
        this.usgProperties = usgProperties;
    }

    @MessageMapping("/thinclient/logout")
    public void logoutFromThinClient(StompHeaderAccessor stompHeaderAccessors, byte[] bytes, Principal principal) {

        UsgStompHeaders usgStompHeaders = new UsgStompHeaders(stompHeaderAccessors, usgProperties.getUsgId());

        LOGGER.info("Received message with \'LogoutDto\' from ThinClient with origin: \'{}\' and recipient: \'{}\'", usgStompHeaders.getOrigin(), usgStompHeaders.getRecipient());

        // The recipient header, not the origin, is passed along with the Principal, even when the
        // message comes from the thin client itself.
        connectionService.logout(principal, usgStompHeaders.getRecipient());
    }

    @MessageMapping("/ums/logout")
    public void logoutFromUms(StompHeaderAccessor stompHeaderAccessors, byte[] bytes, Principal principal) {
        UsgStompHeaders usgStompHeaders = new UsgStompHeaders(stompHeaderAccessors, usgProperties.getUsgId());

        LOGGER.info("Received message with \'LogoutDto\' from UMS with origin: \'{}\' and recipient: \'{}\'", usgStompHeaders.getOrigin(), usgStompHeaders.getRecipient());

        // This is the same call as in the thin-client route; only the route and the log text
        // differ, so a change to logout handling has to be made in all three methods.
        connectionService.logout(principal, usgStompHeaders.getRecipient());
    }

    @MessageMapping("/console/logout")
    public void logoutFromConsole(StompHeaderAccessor stompHeaderAccessors, byte[] bytes, Principal principal) {
        UsgStompHeaders usgStompHeaders = new UsgStompHeaders(stompHeaderAccessors, usgProperties.getUsgId());

        LOGGER.info("Received message with \'LogoutDto\' from Console with origin: \'{}\' and recipient: \'{}\'", usgStompHeaders.getOrigin(), usgStompHeaders.getRecipient());

        connectionService.logout(principal, usgStompHeaders.getRecipient());
    }
}

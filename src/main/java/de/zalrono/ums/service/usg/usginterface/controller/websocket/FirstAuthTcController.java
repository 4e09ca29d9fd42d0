/*
 * Receives the UMS reply to a thin client's first authentication and passes it to
 * OneTimePasswordService. The handler logs origin and recipient from a UsgStompHeaders built with
 * the gateway id, decodes the BSON payload to JSON, maps the JSON onto FirstAuthResponseDto and
 * hands the DTO over. The headers are used only for logging, and no Principal is requested.
 */
package de.zalrono.ums.service.usg.usginterface.controller.websocket;

import de.zalrono.ums.service.usg.security.properties.USGProperties;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.FirstAuthResponseDto;
import de.zalrono.ums.service.usg.usginterface.messages.BsonMessage;
import de.zalrono.ums.service.usg.usginterface.messages.UsgStompHeaders;
import de.zalrono.ums.service.usg.usginterface.service.OneTimePasswordService;
import de.zalrono.ums.service.usg.usginterface.utils.JsonUtils;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.stereotype.Controller;

@Controller
public class FirstAuthTcController {

    private final static Logger LOGGER = LoggerFactory.getLogger(FirstAuthTcController.class);

    private OneTimePasswordService oneTimePasswordService;
    private USGProperties usgProperties;

    @Autowired
    public FirstAuthTcController(OneTimePasswordService oneTimePasswordService,
                                 USGProperties usgProperties) {

        this.oneTimePasswordService = oneTimePasswordService;
        this.usgProperties = usgProperties;
    }

    @MessageMapping("/ums/first-auth-response")
    public void newCredentialsForThinClientReceived(StompHeaderAccessor stompHeaderAccessors, byte [] bytes) {

        UsgStompHeaders usgStompHeaders = new UsgStompHeaders(stompHeaderAccessors, usgProperties.getUsgId());

        LOGGER.info("Received \'FIRST AUTHENTICATION\' response from UMS with origin: \'{}\' and recipient: \'{}\'", usgStompHeaders.getOrigin(), usgStompHeaders.getRecipient());

        // Decoding sits outside the try because it declares no IOException. Any runtime exception
        // it throws propagates out of the handler instead of reaching the log below.
        BsonMessage bsonMessage = JsonUtils.bsonMessageFromByteArray(bytes);
        String jsonString = bsonMessage.getDtoInJsonFormat();

        try {
            FirstAuthResponseDto firstAuthResponseDto = JsonUtils.jsonStringToObject(jsonString, FirstAuthResponseDto.class);

            oneTimePasswordService.consumeOneTimePasswordResponseClient(firstAuthResponseDto);
        } catch (IOException e) {
            LOGGER.error("Failed to receive credentials with exception:", e);
        }
    }
}

/*
 * Turns an HTTP request to start port forwarding into the command message used on the messaging
 * side, then hands it to the port-forwarding service. The REST DTO is converted to
 * InitPortForwardingDto and serialized as the payload of a CommandDto with a fresh random id. That
 * command is serialized again, wrapped as a BsonMessage and converted to bytes. Routing headers
 * carry the caller's name as sender, the unit id as recipient, the COMMAND subtype, protocol
 * version 1 and this gateway's configured id. The reply is 200 whenever the service call returns
 * without throwing.
 */
package de.zalrono.ums.service.usg.usginterface.controller.rest;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.zalrono.ums.service.usg.security.properties.USGProperties;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.CommandDto;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.InitPortForwardingDto;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.InitPortForwardingRestDto;
import de.zalrono.ums.service.usg.usginterface.messages.BsonMessage;
import de.zalrono.ums.service.usg.usginterface.messages.MessageProtocolVersion;
import de.zalrono.ums.service.usg.usginterface.messages.MessageSubType;
import de.zalrono.ums.service.usg.usginterface.messages.UsgStompHeaders;
import de.zalrono.ums.service.usg.usginterface.service.CacheService;
import de.zalrono.ums.service.usg.usginterface.service.PermissionService;
import de.zalrono.ums.service.usg.usginterface.service.PortForwardingService;
import de.zalrono.ums.service.usg.usginterface.utils.JsonUtils;

import java.security.Principal;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class InitPortForwardingRestController extends AbstractRestController {

    private static final Logger LOGGER = LoggerFactory.getLogger(InitPortForwardingRestController.class);
    /**
     * The command name placed in every CommandDto built here.
     */
    private static final String PORTFORWARDING_CMD_NAME = "portforwarding";

    private final PortForwardingService portForwardingService;
    private final USGProperties usgProperties;

    @Autowired
    public InitPortForwardingRestController(CacheService cacheService, PermissionService permissionService,
                                            PortForwardingService portForwardingService, USGProperties usgProperties) {
        super(cacheService, permissionService);
        this.portForwardingService = portForwardingService;
        this.usgProperties = usgProperties;
    }

    /**
     * A JsonProcessingException from either serialization step propagates out of the method
     * instead of being mapped to a status here.
     */
    @RequestMapping(path = "/initialize-portforwarding", method = RequestMethod.POST, consumes = "application/json")
    public ResponseEntity<Void> initPortForwarding(@RequestBody InitPortForwardingRestDto initPortForwardingRestDto, Principal principal) throws JsonProcessingException {
        // wrap http payload in proper dto format
        CommandDto commandDto = new CommandDto(UUID.randomUUID().toString(), PORTFORWARDING_CMD_NAME,
                                               JsonUtils.objectToJsonString(new InitPortForwardingDto(initPortForwardingRestDto)));

        // wrap into user service format
        final UsgStompHeaders usgStompHeaders = new UsgStompHeaders(
                principal.getName(),
                initPortForwardingRestDto.getUnitId(),
                MessageSubType.COMMAND,
                MessageProtocolVersion.VERSION_1,
                usgProperties.getUsgId()
                                                                   );

        final String dtoInJsonFormat = JsonUtils.objectToJsonString(commandDto);
        // The JSON text is wrapped as a BsonMessage and converted to bytes, which is the form the
        // service accepts.
        final BsonMessage message = new BsonMessage(dtoInJsonFormat);

        LOGGER.debug("Initializing port forwarding for tc with unit id {}", usgStompHeaders.getRecipient());
        // The principal is passed on separately from the headers, so the service receives the full
        // caller identity and not just the name.
        portForwardingService.initTCPortForwarding(usgStompHeaders, JsonUtils.byteArrayFromBsonMessage(message), principal);

        // 200 only means that the service call returned. It carries no result from the forwarded
        // command.
        return new ResponseEntity<>(HttpStatus.OK);
    }
}

/*
 * Fetches a device's pending WS1 actions, turns each into a WS1Command, reports most of them to
 * WS1 as in progress, stores the command as JSON in the temp file cache and sends UMS a message
 * carrying a download URL for that stored file. executeSyncCommand and executeDefinedCommand skip
 * the fetch and go straight to the store-and-send pair. storeDtoInTempFile must run before
 * sendDownloadUrlToUms, since the URL ends with the file id the cache returns. The bean is created
 * only when setup.config.ws1.enabled is present and not false.
 */
package de.zalrono.ums.service.usg.usginterface.service.impl;

import de.zalrono.ums.service.usg.security.authentication.USGPrincipal;
import de.zalrono.ums.service.usg.security.properties.USGProperties;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1Action;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1ActionCategory;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1ActionStatus;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1ActionStatusType;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1ActionsDto;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1Command;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1CommandRequestDto;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1CommandType;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.Ws1ActionsStatusDto;
import de.zalrono.ums.service.usg.usginterface.messages.BsonMessage;
import de.zalrono.ums.service.usg.usginterface.messages.MessageProtocolVersion;
import de.zalrono.ums.service.usg.usginterface.messages.MessageSubType;
import de.zalrono.ums.service.usg.usginterface.messages.UsgStompHeaders;
import de.zalrono.ums.service.usg.usginterface.service.CacheService;
import de.zalrono.ums.service.usg.usginterface.service.GatewayService;
import de.zalrono.ums.service.usg.usginterface.service.WS1CommandExecutionService;
import de.zalrono.ums.service.usg.usginterface.service.WS1Service;
import de.zalrono.ums.service.usg.usginterface.utils.JsonUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty(prefix = "setup.config", name = "ws1.enabled")
public class WS1CommandExecutionServiceImpl implements WS1CommandExecutionService {

    private static final Logger log = LoggerFactory.getLogger(WS1CommandExecutionServiceImpl.class);

    private final WS1Service ws1Service;
    private final CacheService cacheService;
    private final USGProperties usgProperties;
    private final USGPrincipal usgPrincipal;
    private final GatewayService gatewayService;

    /**
     * Taken from server.port and used only as text, as the port part of every generated download
     * URL.
     */
    @Value("${server.port}")
    private String serverPort;

    @Autowired
    public WS1CommandExecutionServiceImpl(WS1Service ws1Service, CacheService cacheService,
        USGProperties usgProperties, USGPrincipal usgPrincipal,
        GatewayService gatewayService) {
        this.ws1Service = ws1Service;
        this.cacheService = cacheService;
        this.usgProperties = usgProperties;
        this.usgPrincipal = usgPrincipal;
        this.gatewayService = gatewayService;
    }

    @Override
    public void executeCommand(final String deviceUuid) {
        // A 204 response means nothing is pending and is only logged at debug level; any other
        // status than 200, a 200 without a body, or a body without an actions array is logged and
        // ends the call without touching WS1 or UMS.
        ResponseEntity<WS1ActionsDto> commandResponse = ws1Service.getActionCommands(deviceUuid);
        if (!commandResponse.getStatusCode().equals(HttpStatus.NO_CONTENT)) {
            if (commandResponse.getStatusCode().equals(HttpStatus.OK) && commandResponse.hasBody()) {
                WS1ActionsDto actionsDto = commandResponse.getBody();
                if (actionsDto != null) {
                    WS1Action[] actions = actionsDto.getActions();
                    if (actions != null) {
                        for (WS1Action action : actions) {
                            // Every action in one response gets the same token, the one carried by
                            // the surrounding actions DTO.
                            WS1Command command = createWS1Command(deviceUuid, action, actionsDto.getToken());
                            log.info("Following command information is received from WS1: command type {}, command uuid {}",
                                command.getCommandType(), command.getCommandUUID());

                            // NONE commands are skipped entirely: no status update, no temp file
                            // and no message to UMS.
                            if (!command.getCommandType().equals(WS1CommandType.NONE)) {
                                // PROFILES_INSTALL is not reported here; every other command type
                                // is reported to WS1 as IN_PROGRESS before the command reaches
                                // UMS.
                                if (!command.getCommandType().equals(WS1CommandType.PROFILES_INSTALL)) {
                                    ws1Service.updateActionStatus(deviceUuid, createWs1ActionsStatusDto(command));
                                }
                                // Nothing in this method catches a runtime exception thrown while
                                // storing the command, so one would end the loop and leave the
                                // remaining actions unprocessed.
                                String downloadUrl = storeDtoInTempFile(command);
                                sendDownloadUrlToUms(downloadUrl);
                            }

                        }
                    } else {

                        log.info("Error: No Action Data in command fetch from  WS1 for deviceUuid {}!", deviceUuid);
                    }
                } else {

                    log.info("Error: No DTO Data in command fetch from  WS1 for deviceUuid {}!", deviceUuid);
                }
            } else {

                log.info("Error in command fetch from  WS1: deviceUuid {}, http Status {}", deviceUuid, commandResponse.getStatusCode());
            }
        } else {
            log.debug("No pending actions for deviceUuid {}!", deviceUuid);
        }
    }

    @Override
    public void executeSyncCommand(final String deviceUuid) {
        // The sync command is built locally with the fixed id SYNC_COMMAND and category
        // ADMIN_ACTION, has no token, resource or properties, and is never reported to WS1.
        WS1Command ws1Command = new WS1Command();
        ws1Command.setCommandType(WS1CommandType.DEVICE_SYNC);
        ws1Command.setDeviceUuid(deviceUuid);
        ws1Command.setCommandUUID("SYNC_COMMAND");
        ws1Command.setCategory("ADMIN_ACTION");

        try {
            String downloadUrl = storeDtoInTempFile(ws1Command);
            sendDownloadUrlToUms(downloadUrl);
        } catch (Exception e) {
            log.error(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void executeDefinedCommand(WS1Command ws1Command) {
        try {
            String downloadUrl = storeDtoInTempFile(ws1Command);
            sendDownloadUrlToUms(downloadUrl);
        } catch (Exception e) {
            log.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * The status update carries one IN_PROGRESS entry keyed by the command UUID, wrapped in a
     * one-element array.
     */
    private Ws1ActionsStatusDto createWs1ActionsStatusDto(WS1Command command) {
        Ws1ActionsStatusDto ws1ActionsStatusDto = new Ws1ActionsStatusDto();
        WS1ActionStatus ws1ActionStatus = new WS1ActionStatus();

        ws1ActionStatus.setActionStatus(WS1ActionStatusType.IN_PROGRESS);
        ws1ActionStatus.setActionUuid(command.getCommandUUID());

        List<WS1ActionStatus> ws1ActionStatuses = new ArrayList<>();
        ws1ActionStatuses.add(ws1ActionStatus);

        ws1ActionsStatusDto.setActionsStatus(ws1ActionStatuses.toArray(new WS1ActionStatus[0]));
        return ws1ActionsStatusDto;
    }

    /**
     * Copies the action's resource id, uuid, category name, properties and the shared token into a
     * new command for this device.
     */
    private WS1Command createWS1Command(final String deviceUuid, WS1Action action, final String token) {
        WS1Command command = new WS1Command();
        command.setResourceUuid(action.getResourceUuid());
        command.setCommandUUID(action.getUuid());
        command.setDeviceUuid(deviceUuid);

        // Admin actions map by identical name, and resource actions by the name with PROFILES_ in
        // front, e.g. action INSTALL becomes PROFILES_INSTALL; valueOf throws
        // IllegalArgumentException when no such constant exists, and any other category sets no
        // type here.
        if (action.getActionCategory().equals(WS1ActionCategory.ADMIN_ACTION)) {
            WS1CommandType commandType = WS1CommandType.valueOf(action.getAction().name());
            command.setCommandType(commandType);
        } else if (action.getActionCategory().equals(WS1ActionCategory.RESOURCE_ACTION)) {
            WS1CommandType commandType = WS1CommandType.valueOf("PROFILES_" + action.getAction().name());
            command.setCommandType(commandType);
        }
        command.setCategory(action.getActionCategory().name());
        command.setProperties(action.getProperties());
        command.setToken(token);
        return command;
    }

    public String storeDtoInTempFile(WS1Command command) {
        List<String> permittedUsers = new ArrayList<>();
        StringBuilder createdResourceUrl = new StringBuilder("https://");
        String fileId = "";

        try {
            byte[] commandBytes = JsonUtils.objectToByteArray(command);
            fileId = cacheService.storeTempFileInCache(commandBytes, permittedUsers);
            log.info("Stored command in temp file with file id = {}", fileId);
            createdResourceUrl.append(InetAddress.getLocalHost().getHostAddress());
        } catch (UnknownHostException e) {
            log.error(e.getLocalizedMessage(), e);
        }

        createdResourceUrl.append(":");
        createdResourceUrl.append(serverPort);
        createdResourceUrl.append("/de/zalrono/ums/service/usg/usginterface/service/tempfile/download/");
        createdResourceUrl.append(fileId);

        log.info("Following ressource URL was generated = {}", createdResourceUrl);
        return createdResourceUrl.toString();
    }

    /**
     * Wraps the URL in a WS1CommandRequestDto, writes it as JSON inside a BsonMessage and sends it
     * to UMS as subtype WS1_COMMAND over protocol version 2, with this gateway's USG id and the
     * USG principal.
     */
    public void sendDownloadUrlToUms(String downloadUrl) {
        try {
            WS1CommandRequestDto ws1CommandRequestDto = new WS1CommandRequestDto(downloadUrl);
            String dtoInJson = JsonUtils.objectToJsonString(ws1CommandRequestDto);
            UsgStompHeaders usgStompHeaders = new UsgStompHeaders("usg-user", null, MessageSubType.WS1_COMMAND,
                MessageProtocolVersion.VERSION_2, usgProperties.getUsgId());

            BsonMessage bsonMessage = new BsonMessage(dtoInJson);

            log.debug("Sending WS1 command to UMS");
            gatewayService.sendMessageToUms(usgStompHeaders, JsonUtils.byteArrayFromBsonMessage(bsonMessage),
                usgPrincipal);
        } catch (Exception e) {
            log.error("Could not send WS1 command to UMS...");
            log.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Returns the same WS1Service instance this class uses to fetch actions and post status
     * updates.
     */
    @Override
    public WS1Service getWS1Service() {
        return ws1Service;
    }
}

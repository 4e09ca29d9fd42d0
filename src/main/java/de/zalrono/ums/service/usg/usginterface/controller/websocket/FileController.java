/*
 * Decodes each message to its JSON form and reads the "fileDtoId" text field to pick a DTO type.
 * It then parses the same JSON again into that type and calls the matching PermissionService
 * method. If parsing throws an IOException, the error is logged and the message is dropped.
 */
package de.zalrono.ums.service.usg.usginterface.controller.websocket;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.zalrono.ums.service.usg.usginterface.dto.websocket.AllowFileForUserDto;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.FilePermissionCheckDto;
import de.zalrono.ums.service.usg.usginterface.messages.BsonMessage;
import de.zalrono.ums.service.usg.usginterface.service.PermissionService;
import de.zalrono.ums.service.usg.usginterface.utils.FileDtoId;
import de.zalrono.ums.service.usg.usginterface.utils.JsonUtils;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.stereotype.Controller;

/**
 * Receives file permission messages from the UMS on "/ums/file" and
 * dispatches them by their "fileDtoId" to the permission service.
 */
@Controller
public class FileController {

    private final static Logger LOGGER = LoggerFactory.getLogger(FileController.class);

    private PermissionService permissionService;

    @Autowired
    public FileController(PermissionService permissionService) {
        this.permissionService = permissionService;
    }

    @MessageMapping("/ums/file")
    public void file(byte[] bytes) {
        try {
            BsonMessage bsonMessage = JsonUtils.bsonMessageFromByteArray(bytes);
            String json = bsonMessage.getDtoInJsonFormat();

            // A new ObjectMapper is built on every call, and the tree is used only to read the
            // discriminator field.
            JsonNode jsonNode = new ObjectMapper().readValue(json, JsonNode.class);
            // If "fileDtoId" is absent, get returns null and textValue throws a
            // NullPointerException, which the IOException handler does not catch. A non-text value
            // yields null, and a switch on a null String also throws.
            String fileDtoId = jsonNode.get("fileDtoId").textValue();

            // Case labels must be compile-time String constants, so FileDtoId holds constant
            // values. An id matching neither case leaves the switch without any action or log
            // entry.
            switch (fileDtoId) {
                case FileDtoId.ALLOW_FILE: {
                    AllowFileForUserDto allowFileForUserDto = JsonUtils.jsonStringToObject(json, AllowFileForUserDto.class);
                    permissionService.setFileAllowedForUser(allowFileForUserDto);
                    break;
                }
                case FileDtoId.FILE_PERMISSION_CHECK: {
                    FilePermissionCheckDto filePermissionCheckDto = JsonUtils.jsonStringToObject(json, FilePermissionCheckDto.class);
                    permissionService.fileWasAllowed(filePermissionCheckDto);
                    break;
                }
            }

        } catch (IOException e) {
            LOGGER.error(e.getLocalizedMessage(), e);
        }

    }
}

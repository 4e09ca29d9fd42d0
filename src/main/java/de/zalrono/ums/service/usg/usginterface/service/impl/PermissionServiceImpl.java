/*
 * Decides whether a user may download a file. The local allow list is checked first. If the file
 * is not on it, a permission-check request goes to UMS, and the result comes from an
 * AsyncFileDownloadPermissionCheck object that is registered under a random id. When a reply
 * carrying the same id arrives, fileWasAllowed removes that entry and records the answer on the
 * same object. setFileAllowedForUser adds to the local allow list. Upload-directory metadata is
 * passed straight through from the file transfer cache repository.
 */
package de.zalrono.ums.service.usg.usginterface.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.zalrono.ums.service.usg.security.authentication.USGPrincipal;
import de.zalrono.ums.service.usg.security.properties.USGProperties;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.AllowFileForUserDto;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.FilePermissionCheckDto;
import de.zalrono.ums.service.usg.usginterface.messages.BsonMessage;
import de.zalrono.ums.service.usg.usginterface.messages.MessageProtocolVersion;
import de.zalrono.ums.service.usg.usginterface.messages.MessageSubType;
import de.zalrono.ums.service.usg.usginterface.messages.UsgStompHeaders;
import de.zalrono.ums.service.usg.usginterface.repository.FileTransferCacheRepository;
import de.zalrono.ums.service.usg.usginterface.service.GatewayService;
import de.zalrono.ums.service.usg.usginterface.service.PermissionService;
import de.zalrono.ums.service.usg.usginterface.utils.AsyncFileDownloadPermissionCheck;
import de.zalrono.ums.service.usg.usginterface.utils.JsonUtils;
import de.zalrono.ums.service.usg.usginterface.utils.UserFileDownloadMap;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PermissionServiceImpl implements PermissionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PermissionServiceImpl.class);

    private FileTransferCacheRepository fileTransferCacheRepository;
    private USGPrincipal usgPrincipal;
    private USGProperties usgProperties;
    private UserFileDownloadMap userFileDownloadMap;
    private GatewayService gatewayService;
    /**
     * Pending permission checks, keyed by the UUID sent to UMS. checkDownloadPermission adds
     * entries and fileWasAllowed removes them, so the two calls share this map.
     */
    private Map<String,AsyncFileDownloadPermissionCheck> permissionCheckMap;

    @Autowired
    public PermissionServiceImpl(FileTransferCacheRepository fileTransferCacheRepository, USGPrincipal usgPrincipal,
                                 USGProperties usgProperties, UserFileDownloadMap userFileDownloadMap, GatewayService gatewayService) {
        this.fileTransferCacheRepository = fileTransferCacheRepository;
        this.usgPrincipal = usgPrincipal;
        this.usgProperties = usgProperties;
        this.userFileDownloadMap = userFileDownloadMap;
        this.gatewayService = gatewayService;
        this.permissionCheckMap = new ConcurrentHashMap<>();
    }


    @Override
    public boolean checkDownloadPermission(String userName, String fileId) {
        // Starts false, so a JSON serialization failure in the request path ends in a denial.
        boolean allowed = false;
        if(userFileDownloadMap.isAllowed(userName,fileId)){
            allowed = true;
        }else{
            try {
                String id = UUID.randomUUID().toString();
                AsyncFileDownloadPermissionCheck permissionCheck = new AsyncFileDownloadPermissionCheck(userName, fileId);
                // The check is registered before the request is sent, so a reply that arrives
                // right away still finds its entry.
                permissionCheckMap.put(id,permissionCheck);
                UsgStompHeaders usgStompHeaders = new UsgStompHeaders(usgPrincipal.getName(), "ums", MessageSubType.FILE, MessageProtocolVersion.VERSION_2,usgProperties.getUsgId());
                FilePermissionCheckDto dto = new FilePermissionCheckDto(id, userName,fileId);
                BsonMessage bsonMessage = new BsonMessage(JsonUtils.objectToJsonString(dto));
                gatewayService.sendMessageToUms(usgStompHeaders, JsonUtils.byteArrayFromBsonMessage(bsonMessage), usgPrincipal);
                // The result is whatever this object's isAllowed returns. The matching reply
                // writes to this same instance through fileWasAllowed.
                allowed = permissionCheck.isAllowed();
            } catch (JsonProcessingException e) {
                LOGGER.error(e.getLocalizedMessage(),e);
            }
        }
        return allowed;
    }

    @Override
    public Map<String, String> getMetaDataAboutFileTransferUploadLocation() {
        return fileTransferCacheRepository.getAllMetaDataFromUploadDirectory();
    }

    @Override
    public void fileWasAllowed(FilePermissionCheckDto filePermissionCheckDto) {
        // Removing looks up and discards the entry in one step, so each id is answered once. A
        // reply with an unknown or already answered id does nothing.
        AsyncFileDownloadPermissionCheck downloadAllowed = permissionCheckMap.remove(filePermissionCheckDto.getId());
        if(downloadAllowed != null) {
            downloadAllowed.setAllowed(filePermissionCheckDto.isAllowed());
        }

    }

    @Override
    public void setFileAllowedForUser(AllowFileForUserDto allowedForUser) {
        // The arguments go in as fileId first and user second.
        userFileDownloadMap.setFileIdAllowedForUser(allowedForUser.getFileId(),allowedForUser.getUser());

    }

}

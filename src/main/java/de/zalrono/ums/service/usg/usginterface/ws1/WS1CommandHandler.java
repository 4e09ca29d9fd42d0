/*
 * Lets a WS1 command reach the UMS as a download link. storeDtoInTempFile serializes the command
 * to JSON bytes, stores them through the cache service and returns an https URL. That URL points
 * at this host's address, the configured server port and the temp-file download path with the file
 * id. sendDownloadUrlToUms then wraps the URL in a request DTO and sends it as a BSON message with
 * WS1_COMMAND headers through the gateway. Spring creates the bean only when
 * setup.config.ws1.enabled is present and not "false".
 */
package de.zalrono.ums.service.usg.usginterface.ws1;

import de.zalrono.ums.service.usg.security.authentication.USGPrincipal;
import de.zalrono.ums.service.usg.security.properties.USGProperties;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1Command;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1CommandRequestDto;
import de.zalrono.ums.service.usg.usginterface.messages.BsonMessage;
import de.zalrono.ums.service.usg.usginterface.messages.MessageProtocolVersion;
import de.zalrono.ums.service.usg.usginterface.messages.MessageSubType;
import de.zalrono.ums.service.usg.usginterface.messages.UsgStompHeaders;
import de.zalrono.ums.service.usg.usginterface.service.CacheService;
import de.zalrono.ums.service.usg.usginterface.service.GatewayService;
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
import org.springframework.stereotype.Service;

/**
 * <p>
 * The WS1CommandHandler stores a WS1Command in a temp file and sends its download URL as a message to the UMS.
 */
@Service
@ConditionalOnProperty(prefix = "setup.config", name = "ws1.enabled")
public class WS1CommandHandler {

    private final static Logger LOGGER = LoggerFactory.getLogger(WS1CommandHandler.class);

    private final CacheService cacheService;
    private final USGProperties usgProperties;
    private final USGPrincipal usgPrincipal;
    private final GatewayService gatewayService;

    /**
     * Read from the server.port property and inserted verbatim into the generated URL.
     */
    @Value("${server.port}")
    private String serverPort;

    @Autowired
    public WS1CommandHandler(CacheService cacheService, USGProperties usgProperties, USGPrincipal usgPrincipal, GatewayService gatewayService) {
        this.cacheService = cacheService;
        this.usgProperties = usgProperties;
        this.usgPrincipal = usgPrincipal;
        this.gatewayService = gatewayService;
    }

    public String storeDtoInTempFile(WS1Command command) {
        // Passed to the cache as a new, empty permitted-user list.
        List<String> permittedUsers = new ArrayList<>();
        StringBuilder createdResourceUrl = new StringBuilder("https://");
        String fileId = "";
        try {
            byte[] commandBytes = JsonUtils.objectToByteArray(command);
            // Storage runs before the host lookup. When getLocalHost then fails, the file id is
            // still set and ends up in the URL.
            fileId = cacheService.storeTempFileInCache(commandBytes, permittedUsers);
            LOGGER.info("Stored command in temp file with file id = {}", fileId);
            createdResourceUrl.append(InetAddress.getLocalHost().getHostAddress());
        } catch (UnknownHostException e) {
            LOGGER.error(e.getLocalizedMessage(), e);
        }
        createdResourceUrl.append(":");
        createdResourceUrl.append(serverPort);
        createdResourceUrl.append("/de/zalrono/ums/service/usg/usginterface/service/tempfile/download/");
        createdResourceUrl.append(fileId);
        LOGGER.info("Following ressource URL was generated = {}", createdResourceUrl);
        return createdResourceUrl.toString();
    }

    public void sendDownloadUrlToUms(String downloadUrl) {
        try {
            WS1CommandRequestDto ws1CommandRequestDto = new WS1CommandRequestDto(downloadUrl);
            String dtoInJson = JsonUtils.objectToJsonString(ws1CommandRequestDto);

            // The user is "usg-user", the second header value is null, and the protocol is version
            // 2. The USG id comes from the properties.
            UsgStompHeaders usgStompHeaders = new UsgStompHeaders(
                    "usg-user",
                    null,
                    MessageSubType.WS1_COMMAND,
                    MessageProtocolVersion.VERSION_2,
                    usgProperties.getUsgId()
            );

            BsonMessage bsonMessage = new BsonMessage(dtoInJson);

            LOGGER.debug("Sending WS1 command to UMS");
            gatewayService.sendMessageToUms(usgStompHeaders, JsonUtils.byteArrayFromBsonMessage(bsonMessage), usgPrincipal);
        } catch (Exception e) {
            LOGGER.error("Could not send WS1 command to UMS...");
            LOGGER.error(e.getLocalizedMessage(), e);
        }
    }
}

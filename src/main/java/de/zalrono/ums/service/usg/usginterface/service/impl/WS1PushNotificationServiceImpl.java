/*
 * Polls an AWCM endpoint about once a second for push notifications, but only when the WS1
 * property enables the bean and the configuration activates it. initPushNotificationService must
 * run first. It sets the HTTP client, target URL and origin ids, and it sets isInitialized last,
 * which the scheduled poll checks. Each poll POSTs a JSON request built from the origin ids,
 * parses a non-null response body into a response DTO, and hands that DTO to
 * WS1PushNotificationHandler, which processes it on a separate thread. An empty body or a
 * conversion failure yields an empty Optional, so that poll dispatches nothing.
 */
package de.zalrono.ums.service.usg.usginterface.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.zalrono.ums.service.usg.security.properties.USGProperties;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1ConfigurationDto;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.pushnotification.WS1PushNotificationRequestDto;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.pushnotification.WS1PushNotificationResponseDto;
import de.zalrono.ums.service.usg.usginterface.service.WS1PushNotificationService;
import de.zalrono.ums.service.usg.usginterface.utils.JsonUtils;

import java.io.IOException;
import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
@ConditionalOnProperty(prefix = "setup.config", name = "ws1.enabled")
public class WS1PushNotificationServiceImpl implements WS1PushNotificationService {

    private static final Log log = LogFactory.getLog(WS1PushNotificationServiceImpl.class);

    /**
     * Type value placed in every request DTO.
     */
    private static final int NOTIFICATION_TYPE = 1;

    /**
     * Joined to the configured AWCM URL and the origin application id. With base B and id 42, the
     * URL becomes B/awcm?awcmsessionid=42.
     */
    private static final String AWCM_URL_SUFFIX = "/awcm?awcmsessionid=";

    private RestTemplate restTemplate;

    private boolean isWs1Activated;

    private String requestUrl;

    private String originApplicationId;

    private String originUuid;

    private final WS1CommandExecutionServiceImpl commandExecutionService;

    private final USGProperties usgProperties;

    /**
     * Volatile so the scheduler thread sees the value written during initialization.
     */
    private volatile boolean isInitialized = false;

    public WS1PushNotificationServiceImpl(WS1CommandExecutionServiceImpl commandExecutionService,
            USGProperties usgProperties) {
        this.commandExecutionService = commandExecutionService;
        this.usgProperties = usgProperties;
    }

    @Override
    public void initPushNotificationService(WS1ConfigurationDto configurationDto) {
        restTemplate = new RestTemplate();
        isWs1Activated = configurationDto.isWs1Activated();
        originApplicationId = configurationDto.getOriginApplicationId();
        // The session id in the URL is the origin application id from the configuration.
        requestUrl = configurationDto.getAwcmUrl() + AWCM_URL_SUFFIX + configurationDto.getOriginApplicationId();
        // The origin uuid comes from the local properties, not from the configuration.
        originUuid = usgProperties.getUsgId();
        // Set last, so a poll that sees true finds the fields above already assigned.
        isInitialized = true;
    }

    @Override
    public Optional<WS1PushNotificationResponseDto> getPushNotifications() {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.add("Content-Type", "application/json");
        httpHeaders.add("Accept", "application/json");

        WS1PushNotificationRequestDto requestDto =
                new WS1PushNotificationRequestDto(NOTIFICATION_TYPE, originUuid, originApplicationId);

        try {
            HttpEntity<String> request =
                    new HttpEntity<>(JsonUtils.objectToJsonString(requestDto), httpHeaders);
            HttpEntity<String> response = restTemplate.postForEntity(requestUrl, request, String.class);

            // With a null body the method logs a warning and falls through to the empty result.
            if (response.getBody()  != null) {
                WS1PushNotificationResponseDto responseDto =
                        JsonUtils.jsonStringToObject(response.getBody(), WS1PushNotificationResponseDto.class);
                return Optional.of(responseDto);
            } else {
                log.warn("Response was empty!");
            }
        } catch (JsonProcessingException e) {
            log.error("Could not convert request object to JSON!", e);
        } catch (IOException e) {
            log.error("Could not convert response to data object!", e);
        }

        return Optional.empty();
    }

    /**
     * fixedDelay counts from the end of each run. The handler works on its own thread, so the next
     * poll begins about a second after dispatch, not after processing ends.
     */
    @Scheduled(fixedDelay = 1000L)
    protected void waitForPushNotifications() {
        // Both flags must be true. Before initialization, or when WS1 is deactivated, each tick
        // does nothing.
        if (isWs1Activated && isInitialized) {
            log.debug("Wait for push notifications...");
            Optional<WS1PushNotificationResponseDto> responseDto = getPushNotifications();
            responseDto.ifPresent(response -> WS1PushNotificationHandler.handlePushNotification(response,
                    originApplicationId, originUuid, commandExecutionService));
        }
    }
}

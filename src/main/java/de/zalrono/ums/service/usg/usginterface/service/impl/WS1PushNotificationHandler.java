/*
 * Processes one push-notification response on a thread of its own. Each message whose destination
 * application id and uuid equal the origin values given at creation has its JSON payload parsed
 * into a WS1Message, and the payload's command is then run for each uuid through the command
 * execution service. The static handlePushNotification method is the entry point: it builds the
 * handler and starts a new thread, so the caller returns at once. Messages that don't match or
 * fail to parse are logged and skipped, and the loop carries on with the next one.
 */
package de.zalrono.ums.service.usg.usginterface.service.impl;

import de.zalrono.ums.service.usg.usginterface.dto.ws1.pushnotification.WS1Message;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.pushnotification.WS1MessageDto;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.pushnotification.WS1PushNotificationResponseDto;
import de.zalrono.ums.service.usg.usginterface.utils.JsonUtils;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WS1PushNotificationHandler implements Runnable {

    private final static Log log = LogFactory.getLog(WS1PushNotificationHandler.class);

    private final WS1PushNotificationResponseDto responseDto;

    private final String originApplicationId;

    private final String originUuid;

    private final WS1CommandExecutionServiceImpl commandExecutionService;

    private WS1PushNotificationHandler(WS1PushNotificationResponseDto responseDto, String originApplicationId,
            String originUuid, WS1CommandExecutionServiceImpl commandExecutionService) {
        this.responseDto = responseDto;
        this.originApplicationId = originApplicationId;
        this.originUuid = originUuid;
        this.commandExecutionService = commandExecutionService;
    }

    @Override
    public void run() {
        log.debug("Start processing push notification response...");
        // A null or empty message list ends the run after a debug log, and nothing is dispatched.
        if (responseDto.getMessages() == null || responseDto.getMessages().isEmpty()) {
            log.debug("Response did not contain new messages.");
            return;
        }

        for (WS1MessageDto messageDto : responseDto.getMessages()) {
            if (destinationAndOriginIdsMatch(messageDto)) {
                try {
                    // A parse failure affects only this message, because the catch sits inside the
                    // loop.
                    WS1Message payload = JsonUtils.jsonStringToObject(messageDto.getPayload(), WS1Message.class);
                    executeCommands(payload);
                } catch (IOException e) {
                    log.error("Could not convert payload to object!", e);
                }
            } else {
                log.warn("Destination and origin ids do not match! Push notification will not be forwarded!");
            }
        }
    }

    /**
     * Both destination values must be non-null and equal the origin values. With origin "A"/"U",
     * only a message addressed to "A"/"U" passes. A null origin value never matches, since
     * equals(null) is false.
     */
    private boolean destinationAndOriginIdsMatch(WS1MessageDto messageDto) {
        String destinationApplicationId = messageDto.getDestinationApplicationId();
        String destinationUuid = messageDto.getDestinationUuid();
        return ((destinationApplicationId != null) && (destinationUuid != null)
                && (destinationApplicationId.equals(originApplicationId)) && (destinationUuid.equals(originUuid)));
    }

    /**
     * Nothing runs without a command or a uuid list. SYNC passes each uuid to executeSyncCommand
     * and DSM_SYNC passes each to executeCommand, in list order. Any other command value matches
     * no case and does nothing.
     */
    private void executeCommands(WS1Message payload) {
        if ((payload.getCommand() == null) || (payload.getUuids() == null)) {
            return;
        }
        switch (payload.getCommand()) {
            case SYNC:
                payload.getUuids().forEach(commandExecutionService::executeSyncCommand);
                break;
            case DSM_SYNC:
                log.debug("Received DSM_SYNC command");
                payload.getUuids().forEach(commandExecutionService::executeCommand);
                break;
        }
    }

    public static void handlePushNotification(WS1PushNotificationResponseDto responseDto, String originApplicationId,
            String originUuid, WS1CommandExecutionServiceImpl commandExecutionService) {
        WS1PushNotificationHandler notificationHandler = new WS1PushNotificationHandler(responseDto, originApplicationId,
                originUuid, commandExecutionService);
        // Each call starts a new thread, so processing runs alongside the poller, and a later poll
        // can start another handler before this one ends.
        new Thread(notificationHandler).start();
    }

}

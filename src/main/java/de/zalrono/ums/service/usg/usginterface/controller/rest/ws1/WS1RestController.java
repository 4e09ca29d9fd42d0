/*
 * Exposes REST endpoints for the WS1 integration. Spring registers the controller only when the
 * property setup.config.ws1.enabled is present and not "false". executionStatus turns a device's
 * command status into a one-item action status and forwards it through WS1Service, logging any
 * fault from the reply. fetchProfile fetches the device's WS1 profiles and maps them to UMS
 * profile DTOs. fetchActions asks WS1CommandExecutionService to execute commands for each listed
 * device.
 */
package de.zalrono.ums.service.usg.usginterface.controller.rest.ws1;

import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1ActionStatus;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1ActionStatusResponseDto;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1ActionStatusResponseRequestItem;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1ActionStatusType;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1CommandExecutionStatusDto;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1DeviceResponseDto;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1DeviceUuidsDto;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.Ws1ActionsStatusDto;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.profiles.WS1MappedProfileDto;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.profiles.WS1MappedProfileListDto;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.profiles.WS1Profile;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.profiles.WS1UuidAndProfileRequestDto;
import de.zalrono.ums.service.usg.usginterface.service.WS1CommandExecutionService;
import de.zalrono.ums.service.usg.usginterface.service.WS1Service;
import de.zalrono.ums.service.usg.usginterface.utils.WS1ToUMSProfileMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@ConditionalOnProperty(prefix = "setup.config", name = "ws1.enabled")
public class WS1RestController {

    private static final Logger log = LoggerFactory.getLogger(WS1RestController.class);

    @Autowired
    private WS1Service wsService;
    @Autowired
    private WS1CommandExecutionService commandExecService;

    @PostMapping(path = "/ws1/executionstatus", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<WS1DeviceResponseDto> executionStatus(@RequestBody WS1CommandExecutionStatusDto ws1CommandExecutionStatusDto) {
        try {
            // The device uuid from the request is passed both as the update target and, through
            // createActionDto, with the command uuid and status. An exception from either call
            // reaches the catch below.
            ResponseEntity<WS1ActionStatusResponseDto> response = wsService.updateActionStatus(ws1CommandExecutionStatusDto.getUuid(), createActionDto(ws1CommandExecutionStatusDto));
            // Only a 207 Multi-Status reply with a body is inspected. A 204 or any other status
            // skips the logging entirely.
            if (!response.getStatusCode().equals(HttpStatus.NO_CONTENT) && response.getStatusCode().equals(HttpStatus.MULTI_STATUS) && response.hasBody()) {
                WS1ActionStatusResponseDto ws1ActionStatusResponseDto = response.getBody();
                String deviceUuid = ws1CommandExecutionStatusDto.getUuid();
                // Only the first fault is examined. The detailed warning needs a non-empty fault
                // array whose first entry carries a request item; otherwise the generic warning
                // with the request's command uuid is logged.
                if (ws1ActionStatusResponseDto != null && ws1ActionStatusResponseDto.getWs1ActionStatusResponseFaults() != null &&
                        ws1ActionStatusResponseDto.getWs1ActionStatusResponseFaults() != null && ws1ActionStatusResponseDto.getWs1ActionStatusResponseFaults().length > 0 &&
                        ws1ActionStatusResponseDto.getWs1ActionStatusResponseFaults()[0].getWs1ActionStatusResponseRequestItem() != null) {
                    String message = ws1ActionStatusResponseDto.getWs1ActionStatusResponseFaults()[0].getMessage();
                    WS1ActionStatusResponseRequestItem ws1ActionStatusResponseRequestItem = ws1ActionStatusResponseDto.getWs1ActionStatusResponseFaults()[0].getWs1ActionStatusResponseRequestItem();
                    log.warn("Error in send status to WS1 for action uuid: {} and device uuid: {}, message: {}",
                            ws1ActionStatusResponseRequestItem.getActionUuid(), deviceUuid, message);
                } else {
                    log.warn("Unkown Error in send status to WS1 for action uuid: {} and device: {}", ws1CommandExecutionStatusDto.getCommandUUID(), ws1CommandExecutionStatusDto.getUuid());
                }
            }
            // Returns 200 whatever WS1 answered, even when a fault was logged. Only an exception
            // thrown inside the try produces 500, for example from the update call or from
            // createActionDto.
            return new ResponseEntity<>(HttpStatus.OK);
        } catch (Exception e) {
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @PostMapping(path = "/ws1/profile", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<WS1MappedProfileListDto> fetchProfile(@RequestBody WS1UuidAndProfileRequestDto request) {
        ResponseEntity<WS1Profile[]> response = wsService.fetchWS1Profile(request);
        final WS1Profile[] ws1Profiles = response.getBody();

        // A non-200 status, a null body or an empty array all end in the warning and a 500
        // response. Otherwise each profile is mapped one by one, so three fetched profiles give a
        // list of three mapped DTOs.
        if (response.getStatusCode().equals(HttpStatus.OK) && response.getBody() != null && ws1Profiles != null && ws1Profiles.length > 0) {
            List<WS1MappedProfileDto> mappedWS1Profiles = Arrays.stream(ws1Profiles).map(WS1ToUMSProfileMapper::createDtoFrom).collect(Collectors.toList());
            return new ResponseEntity<>(new WS1MappedProfileListDto(mappedWS1Profiles), HttpStatus.OK);
        } else {
            log.warn("No or empty profile list received from WS1 for device with uuid {}!", request.getDeviceUuid());
        }
        return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @PostMapping(path = "/ws1/commands", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> fetchActions(@RequestBody WS1DeviceUuidsDto request) {
        boolean executionError = false;
        // Each device is tried on its own, so one failure neither stops the loop nor hides the
        // others. For example, with uuids a, b and c where b throws, a and c are still executed
        // and the result is 500. An empty list gives 200.
        for (String deviceUuid : request.getDeviceUuids()) {
            try {
                commandExecService.executeCommand(deviceUuid);
            } catch (Exception e) {
                executionError = true;
                log.error("Could not fetch actions for device with uuid " + deviceUuid, e);
            }
        }
        return new ResponseEntity<>(executionError ? HttpStatus.INTERNAL_SERVER_ERROR : HttpStatus.OK);
    }

    private Ws1ActionsStatusDto createActionDto(WS1CommandExecutionStatusDto ws1CommandExecutionStatusDto) {
        final Ws1ActionsStatusDto ws1ActionsStatusDto = new Ws1ActionsStatusDto();
        final WS1ActionStatus ws1ActionStatus = new WS1ActionStatus();
        ws1ActionStatus.setActionUuid(ws1CommandExecutionStatusDto.getCommandUUID());
        // The incoming status is matched by constant name. If WS1ActionStatusType has no constant
        // with that name, valueOf throws IllegalArgumentException; a null status throws
        // NullPointerException. In both cases executionStatus answers 500.
        final WS1ActionStatusType ws1ActionStatusType = WS1ActionStatusType.valueOf(ws1CommandExecutionStatusDto.getStatus().name());
        ws1ActionStatus.setActionStatus(ws1ActionStatusType);
        // The WS1 request takes an array of action statuses, so the single status is wrapped in a
        // one-element array.
        ws1ActionsStatusDto.setActionsStatus(Collections.singleton(ws1ActionStatus).toArray(new WS1ActionStatus[0]));
        return ws1ActionsStatusDto;
    }


}

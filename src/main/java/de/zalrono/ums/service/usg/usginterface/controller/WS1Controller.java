package de.zalrono.ums.service.usg.usginterface.controller;

import de.zalrono.ums.service.usg.usginterface.dto.ws1.ThinClientEnrollmentDto;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1DeviceResponseDto;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.samples.ThinClientDetailsAndUuidDto;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.samples.ThinClientDetailsAndUuidListDto;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.samples.WS1DetailsUpdateResponseDto;
import de.zalrono.ums.service.usg.usginterface.service.WS1Service;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Registered only when setup.config.ws1.enabled is present and not "false"; otherwise none of the
 * /ws1 endpoints exist.
 */
@RestController
@ConditionalOnProperty(prefix = "setup.config", name = "ws1.enabled")
public class WS1Controller {

    private final WS1Service service;
    private static final Log log = LogFactory.getLog(WS1Controller.class);


    @Autowired
    public WS1Controller(WS1Service service) {
        this.service = service;
    }

    /**
     * entry to enroll a thin client into the ws1 service.
     *
     * @param thinClientEnrollmentDto: the dto containing all the data necessary to
     *                                 enroll the thin client
     */
    @PostMapping(path = "/ws1/enroll", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<WS1DeviceResponseDto> enroll(@RequestBody ThinClientEnrollmentDto thinClientEnrollmentDto) {

        // The WS1 response is passed through as is, including a 503 when WS1 has not been
        // configured.
        return this.service.enrollDevice(thinClientEnrollmentDto);

    }

    /**
     * UnEnroll a Tc from the ws1 system...
     *
     * @param ws1Uuid: the uuid of the device belonging to the ws1 system..
     */
    @PostMapping(path = "/ws1/unenroll", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> unEnroll(@RequestBody String ws1Uuid) {

        // The request body is taken verbatim as the UUID, not decoded as JSON, so it must be the
        // bare id text.
        return this.service.unenrollDevice(ws1Uuid);
    }

    /**
     * This will send TcDetails of TC devices to the WS1 device-samples api so we
     * are able to see static data from the thinlient in the WS1 console for a
     * device.
     *
     * @param dto: contains the thinclient information in ws1 DTOs and the WS1
     *             UUIDs..
     * @return a ResponseEntity (202 accepted) containing the status code of the
     * WS1 response for each UUID.
     */
    @PostMapping(path = "/ws1/device/details", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<WS1DetailsUpdateResponseDto> sendDeviceDetails(
            @RequestBody ThinClientDetailsAndUuidListDto dto) {

        WS1DetailsUpdateResponseDto responseDto = new WS1DetailsUpdateResponseDto();
        // Devices are sent one at a time. The overall answer is always 202, and each UUID's own
        // status is recorded: 400 for an id that is not a single path segment, 503 when WS1 is not
        // configured. An empty list yields an empty result.
        for (ThinClientDetailsAndUuidDto detailsAndUuidDto : dto.getDetailsAndUuids()) {

            log.debug("Received details for TC " + detailsAndUuidDto.getUuid());
            // An HTTP error from WS1 is raised as an exception by the default RestTemplate error
            // handler and ends the loop for the remaining devices.
            ResponseEntity<String> response = this.service.sendDeviceDetails(detailsAndUuidDto);

            responseDto.addResponse(detailsAndUuidDto.getUuid(), response.getStatusCode());
        }

        return new ResponseEntity<>(responseDto, HttpStatus.ACCEPTED);
    }
}

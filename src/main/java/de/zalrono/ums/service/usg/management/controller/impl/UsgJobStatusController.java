/*
 * Handles the job-status call declared by IUsgJobStatusController: the given job details go
 * unchanged to UsgJobStatusService, and its boolean answer is returned as the response body.
 */
package de.zalrono.ums.service.usg.management.controller.impl;

import de.zalrono.libs.icg.data.dto.UsgJobDetailsDto;
import de.zalrono.ums.service.usg.management.controller.IUsgJobStatusController;
import de.zalrono.ums.service.usg.management.service.impl.UsgJobStatusService;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class UsgJobStatusController implements IUsgJobStatusController {

    private UsgJobStatusService usgJobStatusService;

    /**
     * Spring supplies the service through this single constructor when it creates the controller,
     * so the field is set before any request arrives.
     */
    public UsgJobStatusController(UsgJobStatusService usgJobStatusService) {
        this.usgJobStatusService = usgJobStatusService;
    }

    @Override
    public ResponseEntity<Boolean> getJobStatus(UsgJobDetailsDto usgJobDetailsDto) {
        // True and false both answer 200 OK; a false status is not mapped to an error code.
        boolean status = usgJobStatusService.getJobStatus(usgJobDetailsDto);
        return ResponseEntity.ok(status);
    }
}

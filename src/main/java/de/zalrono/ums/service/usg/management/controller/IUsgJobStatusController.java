/*
 * Declares a POST endpoint at the job-status URI that reads job details from the request body and
 * answers with a Boolean.
 */
package de.zalrono.ums.service.usg.management.controller;

import de.zalrono.libs.icg.data.dto.UsgJobDetailsDto;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

public interface IUsgJobStatusController {

    @PostMapping(path = RestUriConstants.USG_JOB_STATUS)
    ResponseEntity<Boolean> getJobStatus(@RequestBody UsgJobDetailsDto usgJobDetailsDto);
}

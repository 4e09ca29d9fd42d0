/*
 * Returns a true or false job status for the given job details.
 */
package de.zalrono.ums.service.usg.management.service;

import de.zalrono.libs.icg.data.dto.UsgJobDetailsDto;

public interface IUsgJobStatusService {

    boolean getJobStatus(UsgJobDetailsDto usgJobDetailsDto);
}

/*
 * Deduplicates scheduled job runs in memory: getJobStatus returns true only for the first call
 * with a given job id and planned execution time, and false for each repeat. Seen keys are kept in
 * a concurrent map as "jobId@plannedExecutionTime". About once a day, as part of a getJobStatus
 * call, entries whose planned time is older than the configured expiry are purged. Nothing is
 * persisted, so a restart forgets every key.
 */
package de.zalrono.ums.service.usg.management.service.impl;

import de.zalrono.libs.icg.data.dto.UsgJobDetailsDto;
import de.zalrono.ums.service.usg.management.service.IUsgJobStatusService;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class UsgJobStatusService implements IUsgJobStatusService {
    /**
     * Only a key's presence matters; the stored value is always TRUE.
     */
    private final ConcurrentHashMap<String, Boolean> processedJobs = new ConcurrentHashMap<>();
    private static final Logger log = LoggerFactory.getLogger(UsgJobStatusService.class);

    /**
     * Defaults to 72 hours when the property is absent.
     */
    @Value("${icg.job.expired.duration:72H}")
    private Duration jobExpiredDuration;

    /**
     * Null until the first getJobStatus call sets it; reset after every cleanup run.
     */
    private Instant lastCleanUpTime;

    @Override
    public boolean getJobStatus(UsgJobDetailsDto usgJobDetailsDto) {
        String jobStatusKey = usgJobDetailsDto.getJobId() + "@" + usgJobDetailsDto.getPlannedExecutionTime();
        // putIfAbsent is atomic, so when two calls with the same key race, only one sees null and
        // is treated as the first.
        boolean isFirstTime = processedJobs.putIfAbsent(jobStatusKey, Boolean.TRUE) == null;

        if (isFirstTime) {
            log.debug("First processing for job , jobId {}, plannedExecutionTime {}, ums process id {}",
                    usgJobDetailsDto.getJobId(), usgJobDetailsDto.getPlannedExecutionTime(),
                    usgJobDetailsDto.getUmsProcessId());
        } else {
            log.debug("Duplicate processing attempt for job, jobId {}, plannedExecutionTime {}, ums process id {}",
                    usgJobDetailsDto.getJobId(), usgJobDetailsDto.getPlannedExecutionTime(),
                    usgJobDetailsDto.getUmsProcessId());
        }
        if (shouldTriggerCleanup()) {
            cleaningUpProcessedJob();
        }
        return isFirstTime;
    }

    private boolean shouldTriggerCleanup() {
        // The first call only starts the 24-hour clock and never cleans up.
        if (lastCleanUpTime == null) {
            lastCleanUpTime = Instant.now();
            return false;
        }
        Instant now = Instant.now();
        // The 24-hour interval is fixed here, independent of the configurable expiry.
        return lastCleanUpTime.isBefore(now.minus(Duration.ofHours(24)));
    }

    public void cleaningUpProcessedJob() {
        Instant jobExpirationTime = Instant.now().minus(jobExpiredDuration);
        log.info("Cleaning up expired processed job, jobs which were executed before {}", jobExpirationTime);
        List<String> expiredKeys = processedJobs.keySet().stream()
                .filter(key -> {
                    // A limit of 2 splits at the first "@" only; e.g. "42@5000" gives "42" and
                    // "5000", read as epoch millisecond 5000.
                    String[] jobDetailStr = key.split("@", 2);
                    Instant plannedExecution = parsePlannedExecution(jobDetailStr[0], jobDetailStr[1]);
                    if (plannedExecution != null) {
                        return plannedExecution.isBefore(jobExpirationTime);
                    }
                    // Keys whose time part is not a number never expire.
                    return false;
                })
                .toList();

        if (!expiredKeys.isEmpty()) {
            log.debug("Cleaning up {} expired job(s)", expiredKeys.size());
            expiredKeys.forEach(processedJobs::remove);
        } else {
            log.debug("No jobs found for clean up");
        }
        // Reset even when nothing was removed, and also when this method is called directly, so
        // the next automatic run is 24 hours later.
        this.lastCleanUpTime = Instant.now();
    }

    /**
     * Returns null instead of throwing so one bad key is logged and kept rather than aborting the
     * whole filter.
     */
    private Instant parsePlannedExecution(String jobID, String plannedExecutionStr) {
        try {
            long epochMillis = Long.parseLong(plannedExecutionStr);
            return Instant.ofEpochMilli(epochMillis);
        } catch (NumberFormatException e) {
            log.error("Failed to convert planned execution time for job id {} ", jobID);
            return null;
        }
    }

}

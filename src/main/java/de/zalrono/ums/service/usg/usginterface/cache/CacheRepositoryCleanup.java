/*
 * Runs every 15 minutes (900000 ms, first run 15 minutes after startup) and removes temp-file
 * entries older than 15 minutes. For each temp-file metadata record it finds the creation time,
 * stamping the current time first when none is stored. Records older than the cutoff lose both
 * their CACHE_DATA row and their metadata row. After the loop it always issues a CHECKPOINT DEFRAG
 * statement through the JDBC template, even when nothing was deleted.
 */
package de.zalrono.ums.service.usg.usginterface.cache;

import de.zalrono.ums.service.usg.security.jdbc.ICGJdbcTemplate;
import de.zalrono.ums.service.usg.usginterface.cache.dao.CacheDataDAO;
import de.zalrono.ums.service.usg.usginterface.cache.dao.TempFileMetaDataDAO;
import de.zalrono.ums.service.usg.usginterface.data.TempFileMetaData;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class CacheRepositoryCleanup implements ICacheRepositoryCleanup{

    private static final Logger logger = LoggerFactory.getLogger(CacheRepositoryCleanup.class);
    /**
     * Separate named logger "caching", so the start of each cleanup run can be enabled apart from
     * this class's own debug output.
     */
    private static final Logger CACHE_LOGGER = LoggerFactory.getLogger("caching");
    private static final String CHECKPOINT_DEFRAG = "CHECKPOINT DEFRAG";
    private TempFileMetaDataDAO tempFileMetaDataDAO;
    private CacheDataDAO cacheDataDAO;
    private ICGJdbcTemplate icgJdbcTemplate;

    @Autowired
    public CacheRepositoryCleanup(TempFileMetaDataDAO tempFileMetaDataDAO, CacheDataDAO cacheDataDAO, ICGJdbcTemplate icgJdbcTemplate) {
        this.tempFileMetaDataDAO = tempFileMetaDataDAO;
        this.cacheDataDAO = cacheDataDAO;
        this.icgJdbcTemplate = icgJdbcTemplate;
    }

    @Scheduled(fixedRate = 15 * 60 * 1000, initialDelay = 15 * 60 * 1000)
    @Override
    public void collectCacheGarbage() {
        CACHE_LOGGER.debug("Cleaning cache");
        List<TempFileMetaData> tempFileMetaDataDAOList = tempFileMetaDataDAO.getAllMetadata();
        logger.debug("Found temp file meta data: " + tempFileMetaDataDAOList.size());
        int outdatedTempFilesCount = 0;
        for (TempFileMetaData tempFileMetaData : tempFileMetaDataDAOList) {
            // The cutoff is recomputed for every record, so it moves slightly forward during a
            // long loop. Example: a run at 10:20 gives a cutoff of 10:05, and a record created at
            // 10:00 is deleted.
            LocalDateTime expirationDate = LocalDateTime.now().minusMinutes(15);

            // A record with no creation time is stamped with the current time here, so it is never
            // deleted in the same run. It becomes eligible only on a later run, once it is more
            // than 15 minutes old.
            LocalDateTime tempFileDate = checkIfTempFileMetadataExpirationDateIsSet(tempFileMetaData);

            outdatedTempFilesCount = proofExpirationOfTempFileMetadata(outdatedTempFilesCount, tempFileMetaData, expirationDate, tempFileDate);

        }
        logger.debug("Deleted " + outdatedTempFilesCount + " outdated temp files.");

        defragmentLobs();
    }

    private void defragmentLobs() {

        logger.debug("Defragmenting lob file...");
        icgJdbcTemplate.execute(CHECKPOINT_DEFRAG);
        logger.debug("Done defragmenting.");
    }

    /**
     * Takes the running count and returns it, incremented by one only when this record was
     * deleted. The comparison is strict: a creation time equal to the cutoff keeps the record.
     */
    private int proofExpirationOfTempFileMetadata(int outdatedTempFilesCount, TempFileMetaData tempFileMetaData, LocalDateTime expirationDate, LocalDateTime tempFileDate) {
        logger.debug("ExpirationDate: " + tempFileDate.toString());
        if (tempFileDate.isBefore(expirationDate)) {
            logger.debug("Found outdated temp file " + tempFileMetaData.toString() + ". It will be deleted.");
            // Both deletes use the same id; the cached bytes are removed before the metadata row
            // that refers to them.
            cacheDataDAO.delete(tempFileMetaData.getId());
            tempFileMetaDataDAO.delete(tempFileMetaData.getId());
            outdatedTempFilesCount++;
        }
        return outdatedTempFilesCount;
    }

    /**
     * The returned value is the record's creation time, not an expiration time; the 15-minute
     * window is applied by the caller.
     */
    private LocalDateTime checkIfTempFileMetadataExpirationDateIsSet(TempFileMetaData tempFileMetaData) {
        Timestamp expirationTimeStamp = tempFileMetaData.getCreationTime();
        if (expirationTimeStamp == null) {
            prepareTempFileMetadataForExpiration(tempFileMetaData);
        }

        return tempFileMetaData.getCreationTime().toLocalDateTime();
    }

    /**
     * Persists the new timestamp, so the next run measures age from this moment instead of
     * stamping the record again.
     */
    private void prepareTempFileMetadataForExpiration(TempFileMetaData tempFileMetaData) {
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        tempFileMetaData.setCreationTime(timestamp);
        tempFileMetaDataDAO.updateTimeStamp(tempFileMetaData);
    }
}

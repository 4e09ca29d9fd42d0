/*
 * Keeps temporary file content in a JCache, keyed by random numeric ids, together with the users
 * allowed to download it. store generates a fresh id and caches a metadata record holding the
 * data, the permitted users and the creation time. getFromCache, remove and isPermittedToDownload
 * then read or drop that entry by id. fileExists also asks the DAO, so an id known only to the DAO
 * counts as existing, even though the permission check reads only the cache. A scheduled task logs
 * how many entries the cache and the DAO hold.
 */
package de.zalrono.ums.service.usg.usginterface.repository.impl;

import de.zalrono.ums.service.usg.usginterface.cache.dao.TempFileMetaDataDAO;
import de.zalrono.ums.service.usg.usginterface.data.CacheData;
import de.zalrono.ums.service.usg.usginterface.data.TempFileMetaData;
import de.zalrono.ums.service.usg.usginterface.data.TempFileMetaDataVersion;
import de.zalrono.ums.service.usg.usginterface.repository.TempFileCacheRepository;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.cache.Cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;

public class TempFileCacheRepositoryImpl implements TempFileCacheRepository {

	private static final Logger LOGGER = LoggerFactory.getLogger(TempFileCacheRepositoryImpl.class);
	private static final Logger CACHE_LOGGER = LoggerFactory.getLogger("caching");
	private static final SecureRandom RANDOM = new SecureRandom();

	private Cache<String, TempFileMetaData> tempFileMetaDataCache;
	private TempFileMetaDataDAO tempFileMetaDataDAO;

	@Autowired
	public TempFileCacheRepositoryImpl(Cache<String, TempFileMetaData> tempFileMetaDataCache, TempFileMetaDataDAO tempFileMetaDataDAO) {
		this.tempFileMetaDataCache = tempFileMetaDataCache;
		this.tempFileMetaDataDAO = tempFileMetaDataDAO;
	}

	@Override
	public String store(byte[] data, List<String> permittedUsers) {
		// generateRandomFileId records each id in idMap, so repeated stores in this instance get
		// distinct ids.
		String fileId = generateRandomFileId();
		logPermittedUsers(permittedUsers);
		Timestamp creationTime = new Timestamp(System.currentTimeMillis());
		TempFileMetaData tempFileMetaData = new TempFileMetaData(TempFileMetaDataVersion.VERSION_1, fileId, permittedUsers, creationTime, data);
		// The key is the id just generated, so callers can look the entry up with the returned
		// fileId.
		tempFileMetaDataCache.put(tempFileMetaData.getId(), tempFileMetaData);
		CACHE_LOGGER.trace("TempFileCacheRepository.store(" + fileId + ")");
		return fileId;
	}

	/**
	 * Logs permitted users if not null else logs error
	 * 
	 * @param permittedUsers
	 */
	private void logPermittedUsers(List<String> permittedUsers) {
		if (permittedUsers != null) {
			if (!permittedUsers.isEmpty()) {
				permittedUsers.forEach(permittedUser -> LOGGER.debug("Permitted user uploaded: {}", permittedUser));
			} else {
				LOGGER.debug("No permitted users uploaded");
			}
		} else {
			LOGGER.error("Permitted users were null!");
		}
	}

	@Override
	public CacheData getFromCache(String fileId) {
		CACHE_LOGGER.trace("TempFileCacheRepository.fetch(" + fileId + ")");
		return tempFileMetaDataCache.get(fileId);
	}

	@Override
	public boolean fileExists(String fileId) {
		// The cache is checked first; the DAO is queried only on a cache miss.
		return tempFileMetaDataCache.containsKey(fileId) || tempFileMetaDataDAO.exists(fileId);
	}

	@Override
	public void remove(String fileId) {
		CACHE_LOGGER.trace("TempFileCacheRepository.remove(" + fileId + ")");
		tempFileMetaDataCache.remove(fileId);
	}

	@Override
	public boolean isPermittedToDownload(String userName, String fileId) {
		boolean result = false;
		// An id found only through the DAO passes this check but yields null below, so the result
		// stays false and an error is logged.
		if (fileExists(fileId)) {
			TempFileMetaData metaData = tempFileMetaDataCache.get(fileId);
			LOGGER.debug("TempFileMetadata: {}", metaData);
			if (metaData != null) {
				result = metaData.getPermittedUsersForDownload().stream().anyMatch(permittedUser -> permittedUser.equals(userName));
			} else {
				LOGGER.error("User {} is not allowed to read file {}", userName, fileId);
			}

		}
		return result;
	}

	/**
	 * Holds every id handed out by generateRandomFileId. The synchronized wrapper serializes each
	 * single contains or add call.
	 */
	private Set<String> idMap = Collections.synchronizedSet(new HashSet<>());

	/**
	 * Generates a new Random File ID
	 * 
	 * @return file id
	 */
	private String generateRandomFileId() {
		String result;
		do {
			// Masking with Long.MAX_VALUE clears the sign bit, so the id has no minus sign; for
			// example, -1 becomes 9223372036854775807.
			long value = RANDOM.nextLong() & Long.MAX_VALUE;
			result = String.valueOf(value);
		} while (idMap.contains(result));

		idMap.add(result);

		return result;
	}
	
	/**
	 * 1000*60*15 ms is 900000 ms, which is 15 minutes between the starts of runs.
	 */
	@Scheduled(fixedRate = 1000*60*15)
	public void writeMetaDataToFilesSystem() {
		StringBuilder info = new StringBuilder("TempFileCacheRepository");
		List<String> inMemoryCached = new ArrayList<String>();
		// Only the keys are collected, because the log line reports counts alone.
		tempFileMetaDataCache.forEach(e -> inMemoryCached.add(e.getKey()));
		info.append(" InMemory: ").append(inMemoryCached.size() + "#");
		List<String> inDatabaseCached = new ArrayList<String>();
		tempFileMetaDataDAO.getAllMetadata().stream().forEach(e -> inDatabaseCached.add(e.getId()));
		info.append(" InDatabase: ").append(inDatabaseCached.size() + "#");
		CACHE_LOGGER.debug(info.toString());
	}

}

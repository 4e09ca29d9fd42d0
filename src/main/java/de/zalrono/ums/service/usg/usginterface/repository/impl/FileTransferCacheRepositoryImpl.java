/*
 * Keeps the metadata of transferred files, file bytes included, in a JCache keyed by file id, with
 * a DAO as a second source of stored metadata. Writes, removals and fetches touch only the cache,
 * while exists and the metadata map consult both the cache and the DAO. A scheduled method logs at
 * intervals how many entries each source holds.
 */
package de.zalrono.ums.service.usg.usginterface.repository.impl;

import de.zalrono.ums.service.usg.usginterface.cache.dao.FileTransferMetaDataDAO;
import de.zalrono.ums.service.usg.usginterface.data.CacheData;
import de.zalrono.ums.service.usg.usginterface.data.FileTransferMetaData;
import de.zalrono.ums.service.usg.usginterface.data.FileTransferMetaDataVersion;
import de.zalrono.ums.service.usg.usginterface.repository.FileTransferCacheRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.cache.Cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;

public class FileTransferCacheRepositoryImpl implements FileTransferCacheRepository {

	private static final Logger LOGGER = LoggerFactory.getLogger(FileTransferCacheRepositoryImpl.class);
	private static final Logger CACHE_LOGGER = LoggerFactory.getLogger("caching");

	/**
	 * Holds FileTransferMetaData objects, which fetch returns directly as CacheData.
	 */
	private Cache<String, FileTransferMetaData> metaDataCache;
	private FileTransferMetaDataDAO fileTransferMetaDataDAO;

	@Autowired
	public FileTransferCacheRepositoryImpl(Cache<String, FileTransferMetaData> metaDataCache,
			FileTransferMetaDataDAO fileTransferMetaDataDAO) {
		this.metaDataCache = metaDataCache;
		this.fileTransferMetaDataDAO = fileTransferMetaDataDAO;
	}

	@Override
	public void store(byte[] inFile, String fileId, String md5Sum) {
		LOGGER.trace("Write uploaded file into cache");
		// Every entry is built as VERSION_1 from the id, the checksum and the whole byte array.
		FileTransferMetaData fileTransferMetaData = new FileTransferMetaData(
				FileTransferMetaDataVersion.VERSION_1, fileId, md5Sum,
				inFile);
		metaDataCache.put(fileId, fileTransferMetaData);
		CACHE_LOGGER.trace("FileTransferCacheRepository.store({})", fileId);
	}

	@Override
	public CacheData fetch(String fileId) {
		CACHE_LOGGER.trace("FileTransferCacheRepository.fetch({})", fileId);
		// JCache get returns null for an absent key, which gives the null meant for an uncached
		// file; entries held only by the DAO are not found here.
		return metaDataCache.get(fileId);
	}

	@Override
	public void remove(String fileId) {
		CACHE_LOGGER.trace("FileTransferCacheRepository.remove({})", fileId);
		metaDataCache.remove(fileId);
	}

	@Override
	public Map<String, String> getAllMetaDataFromUploadDirectory() {
		Map<String, String> result = new HashMap<>();
		// The cache is read first and the DAO second, so for an id present in both, the DAO
		// checksum ends up in the map.
		metaDataCache.forEach(entry -> result.put(entry.getKey(), entry.getValue().getMd5FileHash()));
		fileTransferMetaDataDAO.getAllMetadata().stream()
				.forEach(metaData -> result.put(metaData.getId(), metaData.getMd5FileHash()));
		return result;
	}

	@Override
	public boolean exists(String fileId) {
		return metaDataCache.containsKey(fileId) || fileTransferMetaDataDAO.exists(fileId);
	}

	@Override
	@Scheduled(fixedRate = 15 * 60 * 1000)
	public void writeMetaDataToFilesSystem() {
		StringBuilder info = new StringBuilder("FileTransferCacheRepository");
		List<String> inMemoryCached = new ArrayList<>();
		metaDataCache.forEach(entry -> inMemoryCached.add(entry.getKey()));
		info.append(" InMemory: ").append(inMemoryCached.size() + "#");
		List<String> inDatabaseCached = new ArrayList<>();
		fileTransferMetaDataDAO.getAllMetadata().stream().forEach(entry -> inDatabaseCached.add(entry.getId()));
		info.append(" InDatabase: ").append(inDatabaseCached.size() + "#");
		if (CACHE_LOGGER.isDebugEnabled()) {
			CACHE_LOGGER.debug(info.toString());
		}
	}

}

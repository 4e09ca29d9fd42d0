package de.zalrono.ums.service.usg.usginterface.repository;

import de.zalrono.ums.service.usg.usginterface.data.CacheData;

import java.util.Map;

/**
 * Repository to cache incoming files for the time the USG needs.
 */
public interface FileTransferCacheRepository {

	/**
	 * Stores a file to the local cache.
	 *
	 * @param inFile The bytes of a file to cache
	 * @param fileId The id of the file
	 * @param md5Sum The md5sum of the file
	 */
	void store(byte[] inFile, String fileId, String md5Sum);

	/**
	 * Fetches a file from cache and returns its cache data.
	 *
	 * @param fileId The file id to fetch
	 *
	 * @return null if the file is not cached
	 */
	CacheData fetch(String fileId);

	/**
	 * Removes a file based on a fileId from repository.
	 *
	 * @param fileId
	 */
	void remove(String fileId);

	/**
	 * Collects the meta data of all cached and stored files and returns the result as map.
	 *
	 * @return Map with fileId + md5Checksum mapping
	 */
	Map<String, String> getAllMetaDataFromUploadDirectory();

	/**
	 * Checks if a file exists based on fileId
	 *
	 * @param fileId
	 * @return true if the file is in the cache
	 */
	boolean exists(String fileId);

	/**
	 * Reports the number of meta data entries held in memory and in the database.
	 * 
	 */
	void writeMetaDataToFilesSystem();

}

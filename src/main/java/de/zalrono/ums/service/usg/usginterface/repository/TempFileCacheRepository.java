package de.zalrono.ums.service.usg.usginterface.repository;

import de.zalrono.ums.service.usg.usginterface.data.CacheData;

import java.util.List;

/**
 * This interface is responsible for storing and fetching files submitted to the USG for distribution.
 */
public interface TempFileCacheRepository {

	/**
	 * Stores a file in the CacheMap associated with the given users and generates a unique id, which can be used by the
	 * users to access the file again.
	 *
	 * @param fileData the byte[] containing the file data
	 * @param permittedUsers the list of users which are allowed to access the file
	 * @return String containing the unique identifier
	 */
	String store(byte[] fileData, List<String> permittedUsers);

	/**
	 * Fetches the file data from the CacheMap using the given identifier
	 *
	 * @param fileId unique identifier for the data
	 * @return CacheData containing the data
	 */
	CacheData getFromCache(String fileId);

	/**
	 * Checks if a file is in the CacheMap
	 *
	 * @param fileId unique identifier for the file
	 * @return boolean true if the file is found in the cache
	 */
	boolean fileExists(String fileId);

	/**
	 * Removes a file with the given unique identifier from the CacheMap
	 *
	 * @param fileId unique identifier for the file
	 */
	void remove(String fileId);

	/**
	 * Checks if the given user is allowed to access the file with the given identifier.
	 *
	 * @param fileId unique identifier for the file
	 * @param username username for which the permission is to be checked
	 * @return boolean true if the user is allowed to access the file
	 */
	boolean isPermittedToDownload(String fileId, String username);

}

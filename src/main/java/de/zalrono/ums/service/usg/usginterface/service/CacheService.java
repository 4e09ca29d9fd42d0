package de.zalrono.ums.service.usg.usginterface.service;

import de.zalrono.ums.service.usg.usginterface.data.CacheData;

import java.util.List;

/**
 * Two stores behind one interface: regular entries keyed by a caller-chosen fileId, and temporary
 * files whose id is generated and returned by storeTempFileInCache.
 */
public interface CacheService {

  /**
   * Stores the given byte as a cache object and registers for the fileId
   * 
   * @param bytes
   *          the file content
   * @param mimeType
   * @param fileId
   */
  void storeInCache(byte[] bytes, String mimeType, String fileId);

  /**
   * Returns a CacheData instance if it could be found in the cache for the given fileId
   * 
   * @param fileId
   *          the id of the file
   * @return the cache data or null if no such entry was found
   */
  CacheData getFromCache(String fileId);

  /**
   * Checks if a cache entry for the given fileId exists
   * 
   * @param fileId
   *          the id of the file
   * @return true if an entry exists, false if not
   */
  boolean exists(String fileId);

  /**
   * Removes a cache object and the fileId
   * 
   * @param fileId
   *          the id of the file
   */
  void remove(String fileId);

  /**
   * Stores the given byte as a cache object and registers for the fileId in a temporary cache
   * 
   * @param bytes
   *          the file content
   * @param permittedUsers
   * @return the id of the file
   */
  String storeTempFileInCache(byte[] bytes, List<String> permittedUsers);

  /**
   * Returns a CacheData instance from a temporary cache if it could be found in the cache for the given fileId
   * 
   * @param fileId
   *          the id of the file
   * @return the cache data or null if no such entry was found
   */
  CacheData getTempFileFromCache(String fileId);

  /**
   * Temporary-file counterpart of exists.
   */
  boolean existsTempFile(String fileId);

  /**
   * Temporary-file counterpart of remove.
   */
  void removeTempFile(String fileId);

  /**
   * The file id is the second argument; the first is named string.
   */
  boolean isPermittedToDownload(String string, String fileId);

}

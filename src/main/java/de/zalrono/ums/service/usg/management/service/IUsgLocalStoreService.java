/*
 * Provides the UMS version file path and writes a version string to a file.
 */
package de.zalrono.ums.service.usg.management.service;

public interface IUsgLocalStoreService {

    String getUmsVersionFilePath();

    void createOrWriteUmsVersionFile(String filePath, String umsVersion);
}

/*
 * Keeps the last connected UMS version in a plain file named last_connected_ums_version in the
 * parent of the JVM working directory. getUmsVersionFilePath builds that path, and
 * createOrWriteUmsVersionFile creates the file if needed and overwrites it with the version
 * string. I/O errors are only logged, never thrown.
 */
package de.zalrono.ums.service.usg.management.service.impl;

import de.zalrono.ums.service.usg.management.service.IUsgLocalStoreService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class UsgLocalStoreService implements IUsgLocalStoreService {

    private static final Logger log = LoggerFactory.getLogger(UsgLocalStoreService.class);
    private static final String FILENAME = "last_connected_ums_version";
    private static final String FILE_SEPARATOR = "/";
    private static final String USER_DIRECTORY = "user.dir";


    @Override
    public String getUmsVersionFilePath() {
        // For example, a working directory of /opt/app/bin yields
        // /opt/app/last_connected_ums_version.
        File targetDirectory = new File(System.getProperty(USER_DIRECTORY));
        if (targetDirectory.exists() && targetDirectory.getParentFile() != null) {
            return targetDirectory.getParentFile().getPath() + FILE_SEPARATOR + FILENAME;
        } else {
            log.debug("The canonical file path for the storing file could not be determined");
            // Callers get null when the working directory does not exist or has no parent.
            return null;
        }
    }

    @Override
    public void createOrWriteUmsVersionFile(String usgStorageFilePath, String umsVersion) {
        File file = new File(usgStorageFilePath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                log.error("Error while creating file {}", FILENAME, e);
            }
        }

        writeUmsVersionFile(usgStorageFilePath, umsVersion);
        log.debug("File: {} written, containing ums version", FILENAME);
    }

    private void writeUmsVersionFile(String usgStorageFilePath, String umsVersion) {
        // FileWriter without append mode truncates, so the file only ever holds the newest
        // version.
        try (FileWriter writer = new FileWriter(usgStorageFilePath)) {
            writer.write(umsVersion);
        } catch (IOException e) {
            log.error("Error while writing ums version to file {}", FILENAME, e);
        }
    }

}

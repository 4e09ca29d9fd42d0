/*
 * Backs an Ehcache cache of FileTransferMetaData with FileTransferMetaDataDAO. A miss loads the
 * metadata row and attaches its CACHE_DATA bytes, a put writes the metadata and the bytes, and a
 * removal deletes both by key.
 */
package de.zalrono.ums.service.usg.usginterface.cache;

import de.zalrono.ums.service.usg.usginterface.cache.dao.FileTransferMetaDataDAO;
import de.zalrono.ums.service.usg.usginterface.data.FileTransferMetaData;

import org.ehcache.spi.loaderwriter.CacheLoaderWriter;

public class FileTransferMetaDataLoaderWriter implements CacheLoaderWriter<String, FileTransferMetaData> {
    private final FileTransferMetaDataDAO fileTransferMetaDataDAO;

    public FileTransferMetaDataLoaderWriter(FileTransferMetaDataDAO fileTransferMetaDataDAO) {
        this.fileTransferMetaDataDAO = fileTransferMetaDataDAO;
    }

    @Override
    public FileTransferMetaData load(String key) {
        return fileTransferMetaDataDAO.get(key);
    }

    @Override
    public void write(String key, FileTransferMetaData fileTransferMetaData) {
        // The id is taken from the value, not from key; store inserts or updates the metadata as
        // needed and always writes the bytes.
        fileTransferMetaDataDAO.store(fileTransferMetaData);
    }

    @Override
    public void delete(String key) {
        fileTransferMetaDataDAO.delete(key);
    }
}

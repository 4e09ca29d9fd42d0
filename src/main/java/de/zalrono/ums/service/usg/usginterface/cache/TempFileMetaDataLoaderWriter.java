/*
 * Backs an Ehcache cache of TempFileMetaData with TempFileMetaDataDAO, passing each load, write
 * and delete straight through. A null result from load means Ehcache records no mapping for that
 * key.
 */
package de.zalrono.ums.service.usg.usginterface.cache;

import de.zalrono.ums.service.usg.usginterface.cache.dao.TempFileMetaDataDAO;
import de.zalrono.ums.service.usg.usginterface.data.TempFileMetaData;

import org.ehcache.spi.loaderwriter.CacheLoaderWriter;

public class TempFileMetaDataLoaderWriter implements CacheLoaderWriter<String, TempFileMetaData> {
    private TempFileMetaDataDAO tempFileMetaDataDAO;

    public TempFileMetaDataLoaderWriter(TempFileMetaDataDAO tempFileMetaDataDAO) {
        this.tempFileMetaDataDAO = tempFileMetaDataDAO;
    }

    @Override
    public TempFileMetaData load(String key) {
        return tempFileMetaDataDAO.get(key);
    }

    @Override
    public void write(String key, TempFileMetaData tempFileMetaData) {
        // Only the value is passed on; key is not used.
        tempFileMetaDataDAO.store(tempFileMetaData);
    }

    @Override
    public void delete(String key) {
        tempFileMetaDataDAO.delete(key);
    }
}

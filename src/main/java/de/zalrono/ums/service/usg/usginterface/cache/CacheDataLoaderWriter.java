/*
 * Backs an Ehcache cache of CacheData with CacheDataDAO, so that a cache miss reads the CACHE_DATA
 * row for the key, a put stores the value, and a removal deletes the row for that key.
 */
package de.zalrono.ums.service.usg.usginterface.cache;

import de.zalrono.ums.service.usg.usginterface.cache.dao.CacheDataDAO;
import de.zalrono.ums.service.usg.usginterface.data.CacheData;

import org.ehcache.spi.loaderwriter.CacheLoaderWriter;

public class CacheDataLoaderWriter implements CacheLoaderWriter<String, CacheData> {
    private final CacheDataDAO cacheDataDAO;

    public CacheDataLoaderWriter(CacheDataDAO cacheDataDAO) {
        this.cacheDataDAO = cacheDataDAO;
    }

    @Override
    public CacheData load(String key) {
        return cacheDataDAO.get(key);
    }

    @Override
    public void write(String key, CacheData cacheData) {
        // The row id comes from cacheData itself and the key is not used; CacheDataDAO.store only
        // inserts, so writing an id that already has a row leaves its bytes unchanged.
        cacheDataDAO.store(cacheData);
    }

    @Override
    public void delete(String key) {
        cacheDataDAO.delete(key);
    }
}

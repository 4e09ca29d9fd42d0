/*
 * Backs an Ehcache cache of UsgSettings with UsgSettingsDAO. It adds bulk loading, which reads
 * every stored setting at once, and bulk deletion, which deletes per key.
 */
package de.zalrono.ums.service.usg.usginterface.cache;

import de.zalrono.ums.service.usg.usginterface.cache.dao.UsgSettingsDAO;
import de.zalrono.ums.service.usg.usginterface.data.UsgSettings;

import java.util.Map;
import java.util.stream.Collectors;

import org.ehcache.spi.loaderwriter.CacheLoaderWriter;

public class UsgSettingLoaderWriter implements CacheLoaderWriter<String, UsgSettings> {

    private final UsgSettingsDAO usgSettingsDAO;

    public UsgSettingLoaderWriter(UsgSettingsDAO usgSettingsDAO) {
        this.usgSettingsDAO = usgSettingsDAO;
    }

    /**
     * The requested keys are ignored: every stored setting is returned, mapped by its id.
     * Collectors.toMap throws IllegalStateException if two settings share an id.
     */
    @Override
    public Map<String, UsgSettings> loadAll(Iterable<? extends String> keys) {

        return usgSettingsDAO.getAll()
                .stream()
                .collect(Collectors.toMap(usgSettings -> usgSettings.getId(), usgSettings -> usgSettings));
    }

    /**
     * Deletes the settings of the given keys through the DAO, one call each.
     */
    @Override
    public void deleteAll(Iterable<? extends String> keys) {
        keys.forEach(usgSettingsDAO::delete);
    }

    @Override
    public UsgSettings load(String key) {
        return usgSettingsDAO.get(key);
    }

    @Override
    public void write(String key, UsgSettings usgSettings) {
        // The DAO receives only the value; key is not used.
        usgSettingsDAO.store(usgSettings);
    }

    @Override
    public void delete(String key) {
        usgSettingsDAO.delete(key);
    }
}

/*
 * Stores UsgSettings in a JCache keyed by each object's own id. Lookups return an Optional, and
 * deleteAllUsgSettings clears every entry at once.
 */
package de.zalrono.ums.service.usg.usginterface.repository.impl;

import de.zalrono.ums.service.usg.usginterface.data.UsgSettings;
import de.zalrono.ums.service.usg.usginterface.repository.UsgSettingsRepository;

import java.util.Optional;

import javax.cache.Cache;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class UsgSettingsRepositoryImpl implements UsgSettingsRepository {

    private final Cache<String, UsgSettings> usgSettingsCache;

    @Autowired
    public UsgSettingsRepositoryImpl(Cache<String, UsgSettings> usgSettingsCache) {
        this.usgSettingsCache = usgSettingsCache;
    }

    @Override
    public void storeUsgSettings(UsgSettings usgSettings) {
        // Storing settings whose id is already present replaces the earlier entry.
        usgSettingsCache.put(usgSettings.getId(), usgSettings);
    }

    @Override
    public void deleteAllUsgSettings() {
        usgSettingsCache.removeAll();
    }

    @Override
    public Optional<UsgSettings> getUsgSettings(String id) {
        // A missing id gives an empty Optional instead of null.
        return Optional.ofNullable(usgSettingsCache.get(id));
    }
}

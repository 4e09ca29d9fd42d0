package de.zalrono.ums.service.usg.usginterface.repository;

import de.zalrono.ums.service.usg.usginterface.data.UsgSettings;

import java.util.Optional;

/**
 * Handles USG settings management for save and retrievements.
 */
public interface UsgSettingsRepository {

	/**
	 * Overrides or saves new USG settings.
	 *
	 * @param usgSettings
	 */
	void storeUsgSettings(UsgSettings usgSettings);

	/**
	 * Deletes all USG settings.
	 */
	void deleteAllUsgSettings();

	/**
	 * Retrieves USGSettings from storage.
	 *
	 * @param usgId
	 * @return
	 */
	Optional<UsgSettings> getUsgSettings(String usgId);
}

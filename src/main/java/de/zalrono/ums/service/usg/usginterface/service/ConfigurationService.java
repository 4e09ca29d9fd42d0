package de.zalrono.ums.service.usg.usginterface.service;

import de.zalrono.ums.service.usg.usginterface.dto.websocket.UmsSupportedFeatures;

/**
 * Configuration arrives as raw JSON bytes, while supported features are read back from the
 * connected UMS.
 */
public interface ConfigurationService {

	/**
	 * Changes it's current configuration to the one provided as JSON byte array
	 * 
	 * @param payload JSON of the UsgInterfaceConfiguration
	 */
	public void changeConfiguration(byte[] payload);
	
	/**
	 * Returns the features supported by the connected UMS
	 * @return the supported features
	 */
	public UmsSupportedFeatures getUmsSupportedFeatures();
}

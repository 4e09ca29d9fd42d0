/*
 * Applies configuration messages to shared state. The payload is decoded into a BsonMessage, and
 * its JSON body is parsed as a V3 DTO when remote security logging is supported and as a V2 DTO
 * otherwise. Both paths end in one private method. That method adds the listed features, stores
 * the ICG connection limit and switches security logging in the SecurityLoggingLookup.
 */
package de.zalrono.ums.service.usg.usginterface.service.impl;

import de.zalrono.ums.service.usg.security.utils.SecurityLoggingLookup;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.ConfigurationDtoV2;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.ConfigurationDtoV3;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.UMSFeatures;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.UmsSupportedFeatures;
import de.zalrono.ums.service.usg.usginterface.messages.BsonMessage;
import de.zalrono.ums.service.usg.usginterface.service.ConfigurationService;
import de.zalrono.ums.service.usg.usginterface.utils.JsonUtils;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConfigurationServiceImpl implements ConfigurationService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationServiceImpl.class);
	
	private final UmsSupportedFeatures umsSupportedFeatures;
	private final SecurityLoggingLookup securityLoggingLookup;
	
	@Autowired
	public ConfigurationServiceImpl(UmsSupportedFeatures umsSupportedFeatures, SecurityLoggingLookup securityLoggingLookup) {
		this.umsSupportedFeatures = umsSupportedFeatures;
		this.securityLoggingLookup = securityLoggingLookup;
	}

	@Override
	public void changeConfiguration(byte[] payload) {
		var bsonMessage = JsonUtils.bsonMessageFromByteArray(payload);
		try {
			// The flag comes from features already held before this message, because the message's
			// own feature list is added only after parsing.
			if (umsSupportedFeatures.isRemoteSecurityLoggingSupported()) {
				changeV3Configuration(bsonMessage);
			} else {
				changeV2Configuration(bsonMessage);
			}
		} catch (IOException e) {
			LOGGER.error(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public UmsSupportedFeatures getUmsSupportedFeatures() {
		return umsSupportedFeatures;
	}

	private void changeV2Configuration(BsonMessage bsonMessage) throws IOException {
		var configurationDto = JsonUtils.jsonStringToObject(bsonMessage.getDtoInJsonFormat(), ConfigurationDtoV2.class);
		// V2 messages carry no security-logging flag, so false is passed and security logging is
		// switched off.
		changeConfiguration(configurationDto.getUmsSupportedFeatures(),
				configurationDto.getMaxIcgConnectionsLimit(),
				false);
	}
	
	private void changeV3Configuration(BsonMessage bsonMessage) throws IOException {
		var configurationDto = JsonUtils.jsonStringToObject(bsonMessage.getDtoInJsonFormat(), ConfigurationDtoV3.class);
		changeConfiguration(configurationDto.getUmsSupportedFeatures(),
				configurationDto.getMaxIcgConnectionsLimit(),
				configurationDto.isSecurityLoggingActive());
	}
	
	/**
	 * Both DTO versions share this method. It changes the injected UmsSupportedFeatures bean, the
	 * same object that getUmsSupportedFeatures hands to callers.
	 */
	private void changeConfiguration(List<UMSFeatures> umsFeatures, int maxIcgConnectionsLimit, boolean securityLoggingActive) {
		umsSupportedFeatures.addSupportedFeatures(umsFeatures);
		LOGGER.info("Max icg device connections limit was set by UMS to {}", maxIcgConnectionsLimit);
		umsSupportedFeatures.setMaxIcgConnectionsLimit(maxIcgConnectionsLimit);
		securityLoggingLookup.setActive(securityLoggingActive);
	}
	
}

/*
 * Builds this gateway's status report and sends it to UMS as JSON wrapped in a BsonMessage. It
 * sends every five minutes on a schedule and also whenever sendStatus is called. Which report
 * shape is sent depends on the features UMS has reported: a full V2 when three flags are set, a
 * shorter V2 when two are, and V1 otherwise. A separate message reports disconnected users. The
 * WS1 connection flag is set from outside through setWS1Connected and is only read while a report
 * is built.
 */
package de.zalrono.ums.service.usg.usginterface.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.zalrono.ums.service.usg.security.authentication.USGPrincipal;
import de.zalrono.ums.service.usg.security.properties.USGClientCertificateValidationProperties;
import de.zalrono.ums.service.usg.security.properties.USGProperties;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.StatusDtoV1;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.StatusDtoV2;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.USGConfiguration;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.USGStats;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.UmsSupportedFeatures;
import de.zalrono.ums.service.usg.usginterface.messages.BsonMessage;
import de.zalrono.ums.service.usg.usginterface.messages.MessageProtocolVersion;
import de.zalrono.ums.service.usg.usginterface.messages.MessageSubType;
import de.zalrono.ums.service.usg.usginterface.messages.UsgStompHeaders;
import de.zalrono.ums.service.usg.usginterface.service.ConnectionService;
import de.zalrono.ums.service.usg.usginterface.service.GatewayService;
import de.zalrono.ums.service.usg.usginterface.service.StatusService;
import de.zalrono.ums.service.usg.usginterface.utils.JsonUtils;

import java.security.Principal;
import java.sql.Timestamp;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class StatusServiceImpl implements StatusService {

    private static final Logger LOGGER = LoggerFactory.getLogger(StatusServiceImpl.class);
	/**
	 * A shared stats bean. Each report build overwrites its timestamp and connected-user set in
	 * place.
	 */
	private final USGStats stats;
    private USGProperties usgProperties;
    private UmsSupportedFeatures umsSupportedFeatures;
    private GatewayService gatewayService;
    private ConnectionService connectionService;
    private USGPrincipal usgPrincipal;
    private boolean ws1Connected;

    /**
     * The placeholder has no default, so the property has to be defined in configuration.
     */
    @Value("${setup.config.ws1.enabled}")
    private Boolean ws1EnabledInSetup;

    private final USGClientCertificateValidationProperties clientCertificateValidationProperties;

    @Autowired
    public StatusServiceImpl(GatewayService gatewayService, ConnectionService connectionService, USGPrincipal usgPrincipal,
                             @Qualifier("usgStats")USGStats stats,USGProperties usgProperties, UmsSupportedFeatures umsSupportedFeatures, USGClientCertificateValidationProperties clientCertificateValidationProperties) {
        this.gatewayService = gatewayService;
        this.connectionService = connectionService;
        this.usgPrincipal = usgPrincipal;
        this.stats = stats;
        this.usgProperties = usgProperties;
        this.umsSupportedFeatures = umsSupportedFeatures;
        this.clientCertificateValidationProperties = clientCertificateValidationProperties;
    }

    /**
     * Sends the same report as the scheduled job, under the gateway's own principal whatever the
     * caller passes.
     */
    @Override
    public void sendStatus(Principal principal) {
        sendStatusToUser();
    }

    /**
     * 300000 ms is five minutes between pushes of the current report.
     */
    @Scheduled(fixedRate = 300000)
    private void sendStatusToOneConnectedUMS() {
        sendStatusToUser();
    }

    /**
     * Catches any Exception, so a failure during one run is logged and does not reach the caller
     * or the scheduler.
     */
    private void sendStatusToUser() {
        try {
            StatusDtoV1 responseDto = getStatusDto();
			String responseDtoInJsonFormat = JsonUtils.objectToJsonString(responseDto);
			UsgStompHeaders usgStompHeaders =
                    new UsgStompHeaders("usg-user",null, MessageSubType.STATUS, MessageProtocolVersion.VERSION_2,usgProperties.getUsgId());
            BsonMessage bsonMessage = new BsonMessage(responseDtoInJsonFormat);
            LOGGER.debug("Sending status to UMS");
            gatewayService.sendMessageToUms(usgStompHeaders, JsonUtils.byteArrayFromBsonMessage(bsonMessage), usgPrincipal);
        } catch (Exception e) {
            LOGGER.error(e.getLocalizedMessage(),e);
        }
    }

	@Override
	public void sendUserDisconnected2UMS(String... username) {
		try {
			// The varargs names go straight into the V1 status. Calling with no names passes an
			// empty array.
			StatusDtoV1 statusDto = new StatusDtoV1(usgProperties.getUsgId(), username);
			String responseDtoInJsonFormat = JsonUtils.objectToJsonString(statusDto);
			UsgStompHeaders usgStompHeaders = new UsgStompHeaders("usg-user", null, MessageSubType.STATUS, MessageProtocolVersion.VERSION_2, usgProperties.getUsgId());
			BsonMessage bsonMessage = new BsonMessage(responseDtoInJsonFormat);
			gatewayService.sendMessageToUms(usgStompHeaders, JsonUtils.byteArrayFromBsonMessage(bsonMessage), usgPrincipal);
		} catch (JsonProcessingException e) {
			LOGGER.error(e.getLocalizedMessage(), e);
		}
	}

	private StatusDtoV1 getStatusDto() {
		Set<String> connectedThinClientUsers = connectionService.getAllConnectedThinClientUserNames();
		stats.setTimestamp(new Timestamp(System.currentTimeMillis()));
		stats.setConnectedThinClientUsers(connectedThinClientUsers);
		String usgId = usgProperties.getUsgId();
		// A new default USGConfiguration is created for every report.
		USGConfiguration usgConfiguration = new USGConfiguration();
		// Example: all three flags true gives a V2 with the max ICG limit, and WS1 counts only if
		// it is enabled in setup and connected. Limit flag false with the other two true gives a
		// V2 without the limit, and WS1 comes from ws1Connected alone. If
		// ignore-unknown-properties or user-upload is false, V1 is sent.
		if(umsSupportedFeatures.isIgnoreUnknownJsonPropertiesSupported() && umsSupportedFeatures.isUserUploadViaRestSupported() && umsSupportedFeatures.isLimitMaxIcgConnectionsSupported()) {
			return new StatusDtoV2(usgId, stats, usgConfiguration, false, ws1EnabledInSetup && ws1Connected,
					umsSupportedFeatures.isUserUploadViaRestSupported(),
					umsSupportedFeatures.getMaxIcgConnectionsLimit(),
					clientCertificateValidationProperties.isAllowExpiredCertificates());
		} else if(umsSupportedFeatures.isIgnoreUnknownJsonPropertiesSupported() && umsSupportedFeatures.isUserUploadViaRestSupported()) {
			return new StatusDtoV2(usgId, stats, usgConfiguration, false, ws1Connected,
					umsSupportedFeatures.isUserUploadViaRestSupported(),
					clientCertificateValidationProperties.isAllowExpiredCertificates());
		} else {
			return new StatusDtoV1(usgId, stats, usgConfiguration);
		}
	}

	public void setWS1Connected(boolean ws1Connected) {
		this.ws1Connected = ws1Connected;
	}
}

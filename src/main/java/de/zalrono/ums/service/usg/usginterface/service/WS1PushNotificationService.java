package de.zalrono.ums.service.usg.usginterface.service;

import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1ConfigurationDto;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.pushnotification.WS1PushNotificationResponseDto;

import java.util.Optional;

/**
 * initPushNotificationService takes its configuration from a connected UMS; getPushNotifications
 * yields an empty Optional when there is nothing to report.
 */
public interface WS1PushNotificationService {

	/**
	 * initializes the WS1 push notification service
	 * @param configuration of the workspace one service from a connected UMS
	 */
	void initPushNotificationService(WS1ConfigurationDto configuration);
	
	/**
	 * get planned push notifications
	 * @return dto containing push notifications, if so
	 */
	Optional<WS1PushNotificationResponseDto> getPushNotifications();
}

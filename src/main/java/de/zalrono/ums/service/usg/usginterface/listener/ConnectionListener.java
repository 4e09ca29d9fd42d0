/*
 * Reacts to STOMP session connect and disconnect events, so the connection services stay in step
 * with who is online. The user name comes from the principal in the event's STOMP headers, and an
 * event without one yields null, which is then passed on to the services. A disconnect first logs
 * the user out. It then either reports a thin client's departure to the UMS and decrements the
 * connection count, or drops a UMS from the connected set. A connect adds a UMS to that set, while
 * a thin client is only logged, so this listener never increments the count.
 */
package de.zalrono.ums.service.usg.usginterface.listener;

import de.zalrono.ums.service.usg.security.authentication.ThinClientAuthority;
import de.zalrono.ums.service.usg.security.authentication.UmsAuthority;
import de.zalrono.ums.service.usg.usginterface.service.ConnectionService;
import de.zalrono.ums.service.usg.usginterface.service.MaxConnectionsService;
import de.zalrono.ums.service.usg.usginterface.service.StatusService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.messaging.Message;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.messaging.AbstractSubProtocolEvent;
import org.springframework.web.socket.messaging.SessionConnectedEvent;
import org.springframework.web.socket.messaging.SessionDisconnectEvent;

@Component
public class ConnectionListener implements ApplicationListener<AbstractSubProtocolEvent> {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionListener.class);

	private final ConnectionService connectionService;
	private final StatusService statusService;
	private final MaxConnectionsService maxConnectionsService;

	@Autowired
	public ConnectionListener(ConnectionService connectionService, StatusService statusService,
			MaxConnectionsService maxConnectionsService) {
		this.connectionService = connectionService;
		this.statusService = statusService;
		this.maxConnectionsService = maxConnectionsService;
	}

	@Override
	public void onApplicationEvent(AbstractSubProtocolEvent event) {
		String userName = extractUsernameFromEvent(event);
		if (event instanceof SessionDisconnectEvent eventInstance) {
			// The guard keeps the payload from being turned into a String when debug logging is
			// off; new String decodes it with the platform default charset.
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Handle 'SessionDisconnectEvent' for user: '{}'", userName);
				LOGGER.debug("Session Disconnected with message: '{}'",
						new String(eventInstance.getMessage().getPayload()));
				LOGGER.debug("Close Status: {}", eventInstance.getCloseStatus());
			}
			// Logout runs for every disconnect, before any authority check and whatever kind of
			// user it is.
			connectionService.logout(userName);
			// Thin client authority is tested first here, so on disconnect a user holding both
			// authorities is handled as a thin client only.
			if (connectionService.isUserOfAuthority(userName, ThinClientAuthority.class)) {
				statusService.sendUserDisconnected2UMS(userName);
				maxConnectionsService.decrementConnections(userName);
				LOGGER.debug("Device {} disconnected", userName);
				// The figure logged is whatever getRemainingConnections returns after the
				// decrement.
				LOGGER.debug("{} device(s) connected", maxConnectionsService.getRemainingConnections().intValue());
			} else if (connectionService.isUserOfAuthority(userName, UmsAuthority.class)) {
				connectionService.removeConnectedUMSUser(userName);
				LOGGER.info("UMS with process id {} disconnected", userName);
			}
		} else if (event instanceof SessionConnectedEvent) {
			// The UMS check comes first here, the opposite order to the disconnect branch, so on
			// connect a user with both authorities is registered as a UMS.
			if (connectionService.isUserOfAuthority(userName, UmsAuthority.class)) {
				connectionService.addConnectedUMSUser(userName);
				LOGGER.info("UMS with process id {} connected", userName);
			} else if (connectionService.isUserOfAuthority(userName, ThinClientAuthority.class)) {
				LOGGER.debug("Device {} connected", userName);
				LOGGER.debug("{} device(s) connected", maxConnectionsService.getRemainingConnections().intValue());
			}
		}
	}

	private String extractUsernameFromEvent(AbstractSubProtocolEvent event) {
		String result = null;
		Message<?> eventMessage = event.getMessage();
		// wrap only reads the message headers, and getUser gives the principal stored there or
		// null.
		StompHeaderAccessor accessor = StompHeaderAccessor.wrap(eventMessage);
		if (accessor.getUser() != null) {
			result = accessor.getUser().getName();
		} else {
			LOGGER.error("Failed to get username from stompHeader.");
		}
		return result;
	}

}

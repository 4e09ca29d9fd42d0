/*
 * Reacts to the Spring context-closed event by asking the websocket helper to close its device
 * sessions, logging any failure instead of letting it escape the listener.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.server;

import de.zalrono.ums.service.deviceconnector.deviceinterface.util.WebSocketUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.stereotype.Component;

@Component
public class ApplicationShutdownListener implements ApplicationListener<ContextClosedEvent> {

	private static final Log log = LogFactory.getLog(ApplicationShutdownListener.class);
	private final WebSocketUtils utils;

	@Autowired
	public ApplicationShutdownListener(WebSocketUtils utils) {
		this.utils = utils;
	}

	@Override
	public void onApplicationEvent(ContextClosedEvent event) {
		try {
			log.debug("got event: " + event.getClass() + "");
			// The type check always holds because of the listener's generic type; the null guard
			// skips the call when no helper is present.
			if (event instanceof ContextClosedEvent && utils != null) {
				log.info("Shutdown of all websockets");
				utils.closeAllWebsocketSessions();
			}
		} catch (Exception e) {
			log.error(e.getLocalizedMessage(), e);
		}
	}
}

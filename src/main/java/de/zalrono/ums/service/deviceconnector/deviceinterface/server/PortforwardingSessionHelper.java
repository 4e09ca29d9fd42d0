package de.zalrono.ums.service.deviceconnector.deviceinterface.server;

import de.zalrono.ums.service.deviceconnector.deviceinterface.config.PortforwardingConfig;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.WebSocketSession;

/**
 * Helper class used by portforwarding handlers to perform some service
 * functions.
 * <p>
 * When Device or UMS opens a new session for portforwarding, the received
 * command id can be used to forward this session to its corresponding partner
 * (UMS/Device).
 * <p>
 * This enables the session-pairing for portforwarding.
 */
@Component
public class PortforwardingSessionHelper {

	/** Map with all the device web socket sessions, identified by the command id. */
	private final Map<String, WebSocketSession> deviceSessions = new ConcurrentHashMap<>();

	/** Map with all the UMS web socket sessions, identified by the command id. */
	private final Map<String, CompletableFuture<WebSocketSession>> umsSessions = new ConcurrentHashMap<>();

	private final PortforwardingConfig portforwardingConfig;

	private static final Logger log = LoggerFactory.getLogger(PortforwardingSessionHelper.class);

	public PortforwardingSessionHelper(PortforwardingConfig portforwardingConfig) {
		this.portforwardingConfig = portforwardingConfig;
	}

	/**
	 * This method is used by the portforwarding sessions to register a newly opened
	 * device session.
	 * 
	 * @param commandId as identifier
	 * @param session   that should be saved
	 */
	public void registerDeviceSession(String commandId, WebSocketSession session) {
		// Replaces any earlier device session stored under the same commandId without closing it.
		deviceSessions.put(commandId, session);
	}

	/**
	 * This method is used by the portforwarding sessions to register a newly opened
	 * UMS session.
	 * 
	 * @param commandId as identifier
	 * @param session   that should be saved
	 */
	public void registerUMSSession(String commandId, WebSocketSession session) {
		// Either side may create the future first. The UMS side completes it, and a device waiting
		// in findUMSSessionForDevice wakes up. Completing an already completed future has no
		// effect, so a second UMS registration for the same commandId keeps the first session.
		umsSessions.putIfAbsent(commandId, new CompletableFuture<>());
		CompletableFuture<WebSocketSession> connectorSessionFuture = umsSessions.get(commandId);
		connectorSessionFuture.complete(session);
	}

	/**
	 * Helper method that is used to find a device session for a UMS session, to
	 * forward the UMS session to its corresponding device session.
	 * 
	 * @param commandId as identifier
	 * @return session defined by the commandId or empty, if no device with this
	 *         commandId is found.
	 */
	public Optional<WebSocketSession> findDeviceSessionForUMS(String commandId) {
		return Optional.ofNullable(deviceSessions.get(commandId));
	}

	/**
	 * Helper method that is used to find a UMS session for a device session to
	 * forward the device session to its corresponding UMS session.
	 * 
	 * @param commandId as identifier
	 * @return UMS session that is defined by the commandId. If no UMS session is
	 *         found, this method waits until one is available (or the configured
	 *         timeout is reached). If NO device session is registered, the empty
	 *         response is returned.
	 * 
	 * @throws TimeoutException if the corresponding session with given commandId is
	 *                          not available within the defined time window.
	 */
	public Optional<WebSocketSession> findUMSSessionForDevice(String commandId) throws TimeoutException {
		// Only accept this command if there is an open device connection with given
		// commandId.
		if (!deviceSessions.containsKey(commandId)) {
			return Optional.empty();
		}

		// Creating the future here lets the device wait before the UMS has connected.
		// registerUMSSession later completes this same future.
		umsSessions.putIfAbsent(commandId, new CompletableFuture<>());

		try {
			// Blocks the calling thread for up to getTimeout() seconds. On expiry the
			// TimeoutException goes to the caller and the pending future stays in the map.
			return Optional.of(umsSessions.get(commandId).get(portforwardingConfig.getTimeout(), TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			log.error("Error while forwarding device session to UMS!", e);
			// Restores the interrupt flag that get() cleared, so callers can still see the
			// interruption.
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			log.error("Error while forwarding device session to UMS!", e);
		}

		return Optional.empty();
	}

	/**
	 * This method closes (if open) and deletes the UMS session registered with the
	 * given commandId.
	 * 
	 * @param commandId containing the ID that needs to be removed
	 */
	public void closeAndDeleteUMSSession(String commandId) {
		try {
			Optional<CompletableFuture<WebSocketSession>> umsSessionFuture = Optional
					.ofNullable(umsSessions.get(commandId));

			// Only a completed future is read, so get() below never blocks. A future still waiting
			// for the UMS side is just removed.
			if (umsSessionFuture.isPresent() && umsSessionFuture.get().isDone()) {
				log.debug("Connection to device portforwarding session was closed, now closing UMS session (id = {})",
						commandId);
				WebSocketSession umsSession = umsSessionFuture.get().get();
				if (umsSession.isOpen()) {
					umsSession.close();
				}
			}

		} catch (InterruptedException e) {
			log.error("Error whle closing UMS portforwarding sesssion!", e);
			Thread.currentThread().interrupt();
		} catch (ExecutionException | IOException e) {
			log.error("Error while closing UMS portforwarding session", e);
		}
		// The entry is removed even when closing failed.
		umsSessions.remove(commandId);
	}

	/**
	 * This method closes (if open) and deletes the device session registered with
	 * the given commandId.
	 * 
	 * @param commandId containing the ID that needs to be removed
	 */
	public void closeAndDeleteDeviceSession(String commandId) {
		Optional<WebSocketSession> deviceSession = Optional.ofNullable(deviceSessions.get(commandId));
		if (deviceSession.isPresent() && deviceSession.get().isOpen()) {
			try {
				log.debug("UMS closed portforwarding session, now closing device session (id = {})", commandId);
				deviceSession.get().close();
			} catch (IOException e) {
				log.error("Error while closing device portforwarding session!", e);
			}
		}
		// The entry is removed even when close threw or the session was already closed.
		deviceSessions.remove(commandId);
	}

	/**
	 * Removes without closing. Use this when the session is already closed.
	 */
	public void deleteDeviceSession(String commandId) {
		deviceSessions.remove(commandId);
	}

	public void deleteUMSSession(String commandId) {
		umsSessions.remove(commandId);
	}

}

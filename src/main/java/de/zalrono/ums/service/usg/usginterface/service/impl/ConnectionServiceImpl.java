/*
 * Tracks connected users and checks their accounts. UMS users are held in an in-memory queue,
 * mirrored to the management connection service on add and remove, and handed out in rotation.
 * HTTP session state comes from Spring Security's SessionRegistry and websocket sessions from the
 * WebSocketSessionMap. Account existence and authorities are looked up through UserAdminService on
 * each call, with nothing cached.
 */
package de.zalrono.ums.service.usg.usginterface.service.impl;

import de.zalrono.ums.service.usg.management.service.IManagementConnectionService;
import de.zalrono.ums.service.usg.security.authentication.ConsoleAuthority;
import de.zalrono.ums.service.usg.security.authentication.ThinClientAuthority;
import de.zalrono.ums.service.usg.security.authentication.USGAuthority;
import de.zalrono.ums.service.usg.security.authentication.UmsAuthority;
import de.zalrono.ums.service.usg.security.authentication.UserDetailsImpl;
import de.zalrono.ums.service.usg.security.service.UserAdminService;
import de.zalrono.ums.service.usg.usginterface.data.WebSocketSessionData;
import de.zalrono.ums.service.usg.usginterface.service.ConnectionService;
import de.zalrono.ums.service.usg.usginterface.utils.WebSocketSessionMap;

import java.security.Principal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class ConnectionServiceImpl implements ConnectionService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionServiceImpl.class);

	private final UserAdminService userAdminService;
	private final WebSocketSessionMap webSocketSessionMap;

	private final SessionRegistry sessionRegistry;
	/**
	 * Holds each UMS user name at most once, and its order drives the rotation in
	 * getConnectedUMSUserName.
	 */
	private final ConcurrentLinkedQueue<String> connectedUMSUsers = new ConcurrentLinkedQueue<>();

	private IManagementConnectionService managementConnectionService;

	@Autowired
	public ConnectionServiceImpl(SessionRegistry sessionRegistry, UserAdminService userAdminService,
			WebSocketSessionMap webSocketSessionMap, IManagementConnectionService managementConnectionService) {
		this.sessionRegistry = sessionRegistry;
		this.userAdminService = userAdminService;
		this.webSocketSessionMap = webSocketSessionMap;
		this.managementConnectionService = managementConnectionService;
	}

	@Override
	public synchronized void addConnectedUMSUser(String userName) {
		if (userExists(userName) && !connectedUMSUsers.contains(userName)) {
			connectedUMSUsers.add(userName);
			managementConnectionService.addOs11(userName);
		}
	}

	@Override
	public void removeConnectedUMSUser(String userName) {
		// Unlike add, this runs without the lock and calls removeOs11 even when the name was not
		// in the queue.
		connectedUMSUsers.remove(userName);
		managementConnectionService.removeOs11(userName);
	}

	@Override
	public boolean isUserConnected(Principal principal) {
		TimeMeasurementUtil timeMeasurementUtil = new TimeMeasurementUtil("is user connected");
		boolean result = false;
		List<Object> allSessionPrincipals = sessionRegistry.getAllPrincipals();
		for (Object sessionPrincipal : allSessionPrincipals) {
			// Registry principals of other types are skipped, and names are compared with equals,
			// so case matters.
			if (sessionPrincipal instanceof UserDetailsImpl sessionPrincipalInstance) {
				if (sessionPrincipalInstance.getUsername().equals(principal.getName())) {
					List<SessionInformation> sessions = sessionRegistry.getAllSessions(sessionPrincipal, false);
					// True only when the matching principal has exactly one non-expired session;
					// zero sessions, or two or more, leave the result false.
					if (sessions.size() == 1) {
						result = true;
					}
				}
			}
		}
		timeMeasurementUtil.logTime();
		return result;
	}

	@Override
	public boolean userExists(String user) {
		boolean result = false;
		try {
			// Existence depends only on whether this call throws UsernameNotFoundException; a miss
			// is logged at error level and gives false.
			userAdminService.loadUserByUsername(user);
			result = true;
		} catch (UsernameNotFoundException e) {
			LOGGER.error("User with id: '{}' does not exist.", user);
		}
		return result;
	}

	@Override
	public <T extends GrantedAuthority> boolean isUserOfAuthority(String userName, Class<T> grantedAuthority) {
		try {
			// The loaded user is wrapped in UserDetailsImpl to use its hasAuthority check; an
			// unknown name returns false instead of throwing.
			UserDetailsImpl userDetails = new UserDetailsImpl(this.userAdminService.loadUserByUsername(userName));
			return userDetails.hasAuthority(grantedAuthority);
		} catch (UsernameNotFoundException e) {
			LOGGER.error("User with name: '{}' not found.", userName);
			return false;
		}
	}

	@Override
	public void logout(Principal principal, String recipient) {
		// Only the exact recipient usg-user leads to a logout; any other value only logs an error.
		if (recipient.equals("usg-user")) {
			logout(principal.getName());
		} else {
			LOGGER.error("Logout FAILED, message recipient does not match 'DefaultValues.USG_USER'");
		}
	}

	/**
	 * Expires every live session of each matching principal. Websocket sessions
	 * are not touched here; logoutUsers closes those.
	 */
	@Override
	public void logout(String userName) {
		List<Object> allSessionPrincipals = sessionRegistry.getAllPrincipals();
		for (Object sessionPrincipal : allSessionPrincipals) {
			if (sessionPrincipal instanceof UserDetailsImpl sessionPrincipalInstance) {
				if (sessionPrincipalInstance.getUsername().equals(userName)) {
					// Expired sessions are left out of this list, so only live sessions are
					// expired.
					List<SessionInformation> sessions = sessionRegistry.getAllSessions(sessionPrincipal, false);
					for (SessionInformation sessionInformation : sessions) {
						invalidateSpringSecuritySession(sessionInformation, userName);
					}
				}
			}
		}
	}

	@Override
	public Optional<UserDetails> getConnectedUmsPrincipal(String username) {
		// Gives the user's details only while the name is in the queue. Unlike
		// getOneConnectedUMSPrincipal, it leaves the rotation order unchanged.
		return connectedUMSUsers.stream()
				.filter(s -> s.equals(username))
				.findAny()
				.map(userAdminService::loadUserByUsername);
	}

	private void closeWebsocketSession(String userName) {
		// Matches are collected into a list first, so the sessions are closed only after the
		// stream over the map's data has finished.
		List<WebSocketSessionData> sessionList = webSocketSessionMap.getWebSocketSessionData().stream()
				.filter(x -> x.getRemoteUser().equals(userName))
				.toList();
		for (WebSocketSessionData session : sessionList) {
			webSocketSessionMap.closeWebsocketSession(session.getId());
		}
	}

	private void invalidateSpringSecuritySession(SessionInformation sessionInformation, String userName) {
		// The session stays registered as expired, so the ConcurrentSessionFilter refuses its next
		// request; the registry forgets it when the session is destroyed.
		String sessionId = sessionInformation.getSessionId();
		sessionInformation.expireNow();
		LOGGER.debug("Logout SUCCESS: UserName: \'{}\' with sessionId: \'{}\'", userName, sessionId);
	}

	@Override
	public void logUserStatus(String userName, Principal principal) {
		LOGGER.debug("user: '{}', isConnected: '{}', isUmsUser: '{}', isThinClientUser: '{}', isConsoleUser: '{}', isUsgUser: '{}'",
				userName, isUserConnected(principal), isUserOfAuthority(userName, UmsAuthority.class),
				isUserOfAuthority(userName, ThinClientAuthority.class),
				isUserOfAuthority(userName, ConsoleAuthority.class), isUserOfAuthority(userName, USGAuthority.class));
	}

	@Override
	public UserDetails getOneConnectedUMSPrincipal() {
		// Moves the rotation forward, and returns null instead of an empty Optional when no UMS
		// user is connected.
		return getConnectedUMSUserName().map(userAdminService::loadUserByUsername).orElse(null);
	}

	// With several connected UMS users the head is moved to the tail, so users are handed out in turn
	private Optional<String> getConnectedUMSUserName() {
		String umsUser;
		// With zero or one entry, peek leaves the queue as it is; an empty queue yields null and
		// so an empty Optional.
		if (connectedUMSUsers.size() <= 1) {
			umsUser = connectedUMSUsers.peek();
		} else {
			// Example: the queue [a, b, c] returns a and becomes [b, c, a], and the next call
			// returns b. A blank name taken from the head is not put back.
			umsUser = connectedUMSUsers.poll();
			if (StringUtils.hasText(umsUser)) {
				connectedUMSUsers.add(umsUser);
			}
		}
		return Optional.ofNullable(umsUser);
	}

	@Override
	public Set<String> getAllConnectedThinClientUserNames() {
		TimeMeasurementUtil timeMeasurementUtil = new TimeMeasurementUtil("get all connected TCs");
		Set<String> thinClients = webSocketSessionMap.getAllConnectedTcUserNames();
		timeMeasurementUtil.logTime();
		return thinClients;
	}

	@Override
	public String getPublicIpForTC(String userName) {
		return webSocketSessionMap.getPublicIpForUserName(userName);
	}

	@Override
	public List<String> getAllConnectedUmsUserNames() {
		// Copies the queue, so callers get a snapshot they can change without touching the live
		// queue.
		return new ArrayList<>(connectedUMSUsers);
	}

	@Override
	public void logoutUsers(List<String> userNames) {
		userNames.forEach(this::closeWebsocketSession);
	}

	/**
	 * Measures wall-clock milliseconds from construction to logTime, one measurement per instance.
	 */
	private class TimeMeasurementUtil {

		private String logKey;
		private long start;

		TimeMeasurementUtil(String logKey) {
			this.logKey = logKey;
			start();
		}

		private void start() {
			start = System.currentTimeMillis();
		}

		private void logTime() {
			long end = System.currentTimeMillis();
			// The message is formatted only when trace logging is on, so timing costs nothing
			// extra otherwise.
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(MessageFormat.format("{0}: Duration {1} ms", logKey, end - start));
			}
		}
	}
}

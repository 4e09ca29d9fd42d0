/*
 * Gates WebSocket handshakes. For a servlet request it reads the authenticated remote user and
 * accepts the handshake only while a UMS is connected and the connection limit service reports the
 * limit as not exceeded. Spring aborts a handshake when beforeHandshake returns false, so a false
 * here refuses the connection, and afterHandshake does nothing.
 */
package de.zalrono.ums.service.usg.usginterface.interceptor;

import de.zalrono.ums.service.usg.usginterface.service.MaxConnectionsService;
import de.zalrono.ums.service.usg.usginterface.service.UmsConnectionCheckService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;

public class MaxConnectionsHandshakeInterceptor implements HandshakeInterceptor {

	private static final Logger LOGGER = LoggerFactory.getLogger(MaxConnectionsHandshakeInterceptor.class);
	private final MaxConnectionsService maxConnectionsService;
	private final UmsConnectionCheckService umsConnectionCheckService;

	public MaxConnectionsHandshakeInterceptor(MaxConnectionsService maxConnectionsService,
			UmsConnectionCheckService umsConnectionCheckService) {
		this.maxConnectionsService = maxConnectionsService;
		this.umsConnectionCheckService = umsConnectionCheckService;
	}

	@SuppressWarnings("squid:S1172")
	@Override
	public boolean beforeHandshake(ServerHttpRequest serverHttpRequest, ServerHttpResponse serverHttpResponse,
			WebSocketHandler webSocketHandler, Map<String, Object> map) {

		// Requests that are not servlet requests skip both checks and are accepted by the final
		// return true.
		if (serverHttpRequest instanceof ServletServerHttpRequest servletRequest) {
			String remoteUser = servletRequest.getServletRequest().getRemoteUser();
			// While no UMS is connected, every servlet handshake is refused before the limit is
			// consulted at all.
			if (umsConnectionCheckService.isUmsConnected(remoteUser)) {
				LOGGER.debug("At least one ums is connected. Thin client connections are accepted.");
				LOGGER.debug("Checking for max device connections limit, limit is {}",
						maxConnectionsService.getMaxIcgConnectionsLimit());
				// The result is negated, so an exceeded limit yields false and aborts the
				// handshake.
				return !maxConnectionsService.checkMaxConnectionsLimitIsExceeded(remoteUser);
			} else {
				LOGGER.warn("No ums connected, all thin client connections are denied.");
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings("squid:S1172")
	@Override
	public void afterHandshake(ServerHttpRequest serverHttpRequest, ServerHttpResponse serverHttpResponse,
			WebSocketHandler webSocketHandler, Exception e) {

		// No further action needed
	}

}

/*
 * Checks each handshake once, before the upgrade, by reading the request principal and asking the
 * process-id registry about it. A refusal sets 403 and returns false, which stops the upgrade.
 */
package de.zalrono.ums.service.usg.security.interceptor;

import de.zalrono.ums.log.logger.DeviceAuthenticationLog;
import de.zalrono.ums.service.usg.security.service.IUmsProcessIdsRegistry;

import java.security.Principal;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;

/**
 * Lets a management websocket handshake through only when its client certificate names a
 * registered UMS process id; logs and refuses the rest.
 */
public class ClientCertCheckInterceptor implements HandshakeInterceptor {

    private static final String ACTION = "management websocket handshake";

    private final DeviceAuthenticationLog deviceAuthenticationLog;
    private final IUmsProcessIdsRegistry umsProcessIdsRegistry;

    public ClientCertCheckInterceptor(DeviceAuthenticationLog deviceAuthenticationLog, IUmsProcessIdsRegistry umsProcessIdsRegistry) {
        this.deviceAuthenticationLog = deviceAuthenticationLog;
        this.umsProcessIdsRegistry = umsProcessIdsRegistry;
    }

    @Override
    public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler wsHandler,
        Map<String, Object> attributes) {
        // Null when the request carries no authenticated principal.
        Principal principal = request.getPrincipal();
        if (principal == null) {
            deviceAuthenticationLog.logError(ACTION, "No client certificate");
        } else if (!umsProcessIdsRegistry.containsProcessId(principal.getName())) {
            deviceAuthenticationLog.logError(principal.getName(), ACTION, "Unknown UMS process id");
        } else {
            return true;
        }
        // Both failure branches fall through to here, so every refusal gets the same 403.
        response.setStatusCode(HttpStatus.FORBIDDEN);
        return false;
    }

    @Override
    public void afterHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler wsHandler, Exception exception) {
        // nothing to do after the handshake
    }
}

/*
 * Handles the binary management websocket. It registers each new session with the shared session
 * helper, removes it on close, and hands every binary message to the helper for command handling.
 * Each new connection also triggers a certificate revocation refresh when the injected registry
 * supports it. Two management protocol versions are offered during subprotocol negotiation.
 */
package de.zalrono.ums.service.usg.management.websocket;

import de.zalrono.libs.icg.data.websocket.UsgManagementSocketProtocol;
import de.zalrono.ums.service.usg.usginterface.authentication.ICertificateRevocationRefreshService;
import de.zalrono.ums.service.usg.usginterface.authentication.ICertificateRevocationRefreshServiceRegistry;

import java.security.Principal;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.SubProtocolCapable;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.BinaryWebSocketHandler;

@Component("usgManagementInterfaceSocketHandler")
@Slf4j
public class UsgManagementInterfaceSocketHandler extends BinaryWebSocketHandler implements SubProtocolCapable {

    private final UsgManagementSessionHelper sessionHelper;

    private final ICertificateRevocationRefreshService certificateRevocationRefreshService;

    @Autowired
    public UsgManagementInterfaceSocketHandler(UsgManagementSessionHelper sessionHelper,
                                               ICertificateRevocationRefreshServiceRegistry certificateRevocationRefreshServiceRegistry) {
        this.sessionHelper = sessionHelper;
        // The refresh service is obtained by checking the registry's type. If the registry does
        // not also implement the refresh interface, the field stays null and connections proceed
        // without any refresh.
        if (certificateRevocationRefreshServiceRegistry instanceof ICertificateRevocationRefreshService refreshService) {
            this.certificateRevocationRefreshService = refreshService;
        } else {
            log.warn("Invalid certificate revocation service injected - cache refresh not possible.");
            this.certificateRevocationRefreshService = null;
        }
    }

    @Override
    public void afterConnectionEstablished(WebSocketSession session) throws Exception {
        Principal sessionPrincipal = session.getPrincipal();

        log.info("Management socket connection with {} established (sessionId: {}).",
            sessionPrincipal != null ? sessionPrincipal.getName() : "unknown", session.getId());
        log.trace("session (id: {}) uses ws-protocol: {}", session.getId(), session.getAcceptedProtocol());
        // The helper's session registry is what isAnyManagementConnectionAvailable and command
        // handling rely on.
        sessionHelper.registerSession(session);
        if (certificateRevocationRefreshService != null) {
            certificateRevocationRefreshService.refreshCertificateRevocations();
        }
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) throws Exception {
        Principal sessionPrincipal = session.getPrincipal();
        sessionHelper.removeSession(session);
        log.info("Management socket connection with {} closed: {}",
            sessionPrincipal != null
                ? sessionPrincipal.getName()
                : "unknown",
            session.getId());
    }

    @Override
    protected void handleBinaryMessage(WebSocketSession session, BinaryMessage message) throws Exception {
        // All command decoding and execution happen in the helper; this handler only routes
        // messages with their session.
        sessionHelper.handleManagementCommand(session, message);
    }

    @Override
    public boolean supportsPartialMessages() {
        // With true, Spring may deliver a large binary message as several fragments, each marked
        // by isLast(), so the helper receives partial payloads.
        return true;
    }

    @Override
    public List<String> getSubProtocols() {
        // The protocol accepted from this list is what the trace log on connection reports.
        return Arrays.asList(UsgManagementSocketProtocol.ICG_MANAGEMENT_PROTOCOL_V1.getProtocolString(),
            UsgManagementSocketProtocol.ICG_MANAGEMENT_PROTOCOL_V2.getProtocolString());
    }

}

/*
 * Gates device web socket connection requests on two readiness checks, consulted in a fixed order:
 * the management connection first, then the certificate revocation state. A rejected request ends
 * in this filter with an error response and is never passed down the chain. Every other request,
 * including non-HTTP ones, continues unchanged. The revocation check also starts initialization,
 * so a rejected device can succeed on a later attempt.
 */
package de.zalrono.ums.service.deviceconnector.integration.filter;

import de.zalrono.ums.service.deviceconnector.deviceinterface.service.ICertificateRevocationService;
import de.zalrono.ums.service.usg.usginterface.IManagementWebSocketService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.filter.GenericFilterBean;

/**
 * This class refuses any web socket connection requests whose path ends with '/device/ws-connect'
 * when there either is no management connection available or the list of revoked certificates has not been initialized yet.
 * In both cases the response has the status 503 Service Unavailable.
 */
public class DeviceConnectSocketFilter extends GenericFilterBean {

    private static final Logger log = LoggerFactory.getLogger(DeviceConnectSocketFilter.class);

    private final IManagementWebSocketService managementWebSocketService;
    private final ICertificateRevocationService certificateRevocationService;

    public DeviceConnectSocketFilter(
            IManagementWebSocketService managementWebSocketService,
            ICertificateRevocationService certificateRevocationService
    ) {
        this.managementWebSocketService = managementWebSocketService;
        this.certificateRevocationService = certificateRevocationService;
    }

    @Override
    public void doFilter(
            ServletRequest servletRequest,
            ServletResponse servletResponse,
            FilterChain filterChain
    ) throws IOException, ServletException, AuthenticationException {
        if (servletRequest instanceof HttpServletRequest httpServletRequest) {
            // getPathInfo is checked for null before endsWith, so requests mapped without extra
            // path info pass straight through.
            if (httpServletRequest.getPathInfo() != null
                    && httpServletRequest.getPathInfo().endsWith("/device/ws-connect")) {
                // This check comes first, so revocation initialization is never started while no
                // management connection exists.
                if (!managementWebSocketService.isAnyManagementConnectionAvailable()) {
                    ((HttpServletResponse) servletResponse).sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "No management websocket available.");
                    log.warn("Device connection rejected: There is no management connection available.");
                } else if (!certificateRevocationService.isInitialized()) {
                    // init is called before rejecting so that the revocation list gets loaded.
                    // This request still gets a 503, and a later retry passes once isInitialized
                    // reports true.
                    certificateRevocationService.init();
                    ((HttpServletResponse) servletResponse).sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                    log.warn("Device connection rejected: Certificate revocation list is not initialized.");
                } else {
                    // Both checks passed, so the connection request continues down the filter
                    // chain.
                    filterChain.doFilter(servletRequest, servletResponse);
                }
            } else {
                filterChain.doFilter(servletRequest, servletResponse);
            }
        } else {
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

}

/*
 * Servlet filter that holds back device websocket connect requests until the certificate
 * revocation list is ready. Requests whose URI ends in the connect path are checked against the
 * revocation service. All other requests, including non-HTTP ones, pass straight down the chain.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.server;

import de.zalrono.ums.service.deviceconnector.deviceinterface.service.ICertificateRevocationService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.GenericFilterBean;

public class DeviceConnectFilter extends GenericFilterBean {

	private static final Logger log = LoggerFactory.getLogger(DeviceConnectFilter.class);

	private final ICertificateRevocationService certificateRevocationService;

	public DeviceConnectFilter(ICertificateRevocationService certificateRevocationService) {
		this.certificateRevocationService = certificateRevocationService;
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		if (servletRequest instanceof HttpServletRequest httpServletRequest) {
			// This is a suffix match, so the check applies whatever context path or prefix comes
			// before the connect path.
			if (httpServletRequest.getRequestURI() != null && httpServletRequest.getRequestURI().endsWith("/device/ws-connect")) {
				// While the list is uninitialized, each connect attempt triggers initialization
				// but is itself still rejected with 503; the device has to retry once the list is
				// loaded.
				if (!certificateRevocationService.isInitialized()) {
					certificateRevocationService.init();
					((HttpServletResponse) servletResponse).sendError(503, "No certificate revocation list initialized.");
					log.warn("Device connection rejected: No certificate revocation list initialized.");
				} else {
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

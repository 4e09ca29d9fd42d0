/*
 * Checks two device-facing rules using mocks only. The discovery controller is called with
 * differently cased header maps, and the EST client is given an HTTP client that always fails.
 */
package de.zalrono.ums.service.deviceconnector;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.zalrono.libs.igelrest.http.HttpBaseClient;
import de.zalrono.ums.log.logger.DeviceAuthenticationLog;
import de.zalrono.ums.service.deviceconnector.base.config.DomainServiceProperties;
import de.zalrono.ums.service.deviceconnector.deviceinterface.controller.impl.UmsDiscoveryController;
import de.zalrono.ums.service.deviceconnector.deviceinterface.service.IUMSDiscoveryService;
import de.zalrono.ums.service.deviceconnector.est.client.impl.EstDomainClient;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpServerErrorException;

/**
 * Requests of devices that the device connector hands on: the discovery header in any casing, and
 * an EST error answer without a Content-Type.
 */
class DeviceRequestRulesTest {

    @Test
    void discoveryFindsTheAuthorizationHeaderInAnyCasing() throws Exception {
        IUMSDiscoveryService discovery = mock(IUMSDiscoveryService.class);
        // The stub answers only for this unit id and this exact header value; any other arguments
        // get Mockito's default null.
        when(discovery.getUMSDiscoveryInformation("unit-1", "Basic good")).thenReturn(new byte[] {1});
        UmsDiscoveryController controller = new UmsDiscoveryController(discovery);

        // Map.of keys are case-sensitive, so the lower-case key below passes only if the
        // controller matches header names while ignoring case.
        assertThat(controller.getUmsDiscovery(Map.of("Authorization", "Basic good"), "unit-1").getStatusCode().value()).isEqualTo(200);
        assertThat(controller.getUmsDiscovery(Map.of("authorization", "Basic good"), "unit-1").getStatusCode().value()).isEqualTo(200);
        // With no header at all, the request is refused with 401.
        assertThat(controller.getUmsDiscovery(Map.of(), "unit-1").getStatusCode().value()).isEqualTo(401);
    }

    @Test
    void estErrorWithoutContentTypeGivesNoCertificates() {
        HttpBaseClient http = mock(HttpBaseClient.class);
        // Every GET for a String body fails with 502, empty headers, an empty body and a null
        // charset, so the error carries no Content-Type.
        when(http.getForEntity(anyString(), any(), eq(String.class)))
                .thenThrow(new HttpServerErrorException(HttpStatus.BAD_GATEWAY, "Bad Gateway", new HttpHeaders(), new byte[0], null));
        // The trailing braces create an anonymous subclass, and deep stubs let chained property
        // getters return mocks instead of null.
        EstDomainClient est = new EstDomainClient(http, new ObjectMapper(), mock(DomainServiceProperties.class, RETURNS_DEEP_STUBS),
                new DeviceAuthenticationLog()) {
        };

        // The expected outcome of the failed request is a null result, not an exception.
        assertThat(est.getCaCerts()).isNull();
    }
}

/*
 * Serves the discovery data for a unit as raw bytes over REST. It pulls the Authorization value
 * out of the full header map and rejects the call with 401 if that value is absent. Otherwise it
 * hands the unit ID and header to the discovery service and maps that service's two known
 * exception types to 401 and 500 responses.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.controller.impl;

import de.zalrono.ums.service.deviceconnector.deviceinterface.controller.IUmsDiscoveryController;
import de.zalrono.ums.service.deviceconnector.deviceinterface.service.IUMSDiscoveryService;
import de.zalrono.ums.service.deviceconnector.dispatcher.exception.InternalServerErrorException;
import de.zalrono.ums.service.deviceconnector.dispatcher.exception.UnauthorizedException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class UmsDiscoveryController implements IUmsDiscoveryController {
    private final IUMSDiscoveryService umsDiscoveryService;
    private static final Logger logger = LoggerFactory.getLogger(UmsDiscoveryController.class);

    public UmsDiscoveryController(IUMSDiscoveryService umsDiscoveryService) {
        this.umsDiscoveryService = umsDiscoveryService;
    }

    @Override
    public ResponseEntity<byte[]> getUmsDiscovery(@RequestHeader Map<String, String> headers,
                                                  @PathVariable("unitId") String unitId) {
        try {
            // Header names are case-insensitive, so the header is found under any casing.
            String authHeader = headers.entrySet().stream().filter(header -> "Authorization".equalsIgnoreCase(header.getKey()))
                    .map(Map.Entry::getValue).findFirst().orElse(null);
            // A missing header is answered with 401 before the service is ever called; a header
            // that is present but empty is still passed on.
            if (authHeader == null) {
                logger.debug("Authentication Header for Discovery Endpoint is null! Unitid: " + unitId);
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
            }
            logger.debug("Discovery Endpoint called for UnitID: " + unitId);
            // The header value is forwarded unparsed together with the unit ID, and the returned
            // bytes become the 200 body unchanged.
            byte[] umsDiscoverInfo = umsDiscoveryService.getUMSDiscoveryInformation(unitId, authHeader);
            return ResponseEntity.status(HttpStatus.OK).body(umsDiscoverInfo);
        } catch (UnauthorizedException e) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        } catch (InternalServerErrorException e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }
}

/*
 * Serves the device connector's EST operations by calling the USG EST service in the same process.
 * CA certificate lookup and re-enrollment pass straight through. Enrollment also writes a success
 * or failure entry to the security log, based on the status class of the response. The UMS client
 * certificate request is refused.
 */
package de.zalrono.ums.service.deviceconnector.integration.client.impl;

import de.zalrono.ums.service.deviceconnector.est.client.IEstDomainClient;
import de.zalrono.ums.service.deviceconnector.est.data.EstCommandDTO;
import de.zalrono.ums.service.usg.management.service.IUsgEstService;
import de.zalrono.ums.service.usg.security.service.ISecurityLoggingService;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Implementation of the {@link IEstDomainClient} for the device-connector.
 * Internal communication between the device interface and UMS is done in-process.
 */
public class EstDomainInternalClient implements IEstDomainClient {

    private IUsgEstService usgEstService;
    private ISecurityLoggingService securityLoggingService;

    public EstDomainInternalClient(
            IUsgEstService usgEstService,
            ISecurityLoggingService securityLoggingService
    ) {
        this.usgEstService = usgEstService;
        this.securityLoggingService = securityLoggingService;
    }

    @Override
    public ResponseEntity<String> getCaCerts() {
        return usgEstService.getCaCerts();
    }

    @Override
    public ResponseEntity<String> enroll(EstCommandDTO dto, String authenticationHeader) {
        ResponseEntity<String> estResponse = usgEstService.simpleEnroll(authenticationHeader, dto.getData());
        // The status class decides the log entry. For example, a 401 or 503 logs an unsuccessful
        // OTP, a 200 logs a successful one, and a 1xx or 3xx logs nothing.
        if (estResponse.getStatusCode().is4xxClientError() || estResponse.getStatusCode().is5xxServerError()) {
            securityLoggingService.logUnsuccessfullyOTP();
        } else if (estResponse.getStatusCode().is2xxSuccessful()) {
            securityLoggingService.logSuccessfullyOTP();
        }
        // The EST response is returned unchanged, whatever was logged.
        return estResponse;
    }

    @Override
    public ResponseEntity<String> reEnroll(EstCommandDTO dto) {
        // Unlike enroll, no authentication header is passed and nothing is written to the security
        // log.
        return usgEstService.simpleReEnroll(dto.getData());
    }

    /**
     * Not supported by this client; always answers with 405 Method Not Allowed.
     */
    @Override
    public ResponseEntity<String> getUmsClientCert(EstCommandDTO dto, String processId) {
        return new ResponseEntity<>(HttpStatus.METHOD_NOT_ALLOWED);
    }
}

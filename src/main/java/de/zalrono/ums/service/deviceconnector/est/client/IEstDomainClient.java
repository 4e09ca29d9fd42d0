/*
 * Declares the calls that forward EST commands to the domain service: fetching CA certificates,
 * enrolling with a given authentication header, re-enrolling, and getting a UMS client certificate
 * for a process.
 */
package de.zalrono.ums.service.deviceconnector.est.client;

import de.zalrono.ums.service.deviceconnector.est.data.EstCommandDTO;

import org.springframework.http.ResponseEntity;

public interface IEstDomainClient
{
    ResponseEntity<String> getCaCerts();

    ResponseEntity<String> enroll( EstCommandDTO commandDTO, String authenticationHeader );

    ResponseEntity<String> reEnroll( EstCommandDTO commandDTO );

    ResponseEntity<String> getUmsClientCert( EstCommandDTO commandDTO, String processId );
}

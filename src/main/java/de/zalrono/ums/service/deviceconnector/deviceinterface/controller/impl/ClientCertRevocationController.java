/*
 * Exposes the REST endpoint through which a list of revoked certificate fingerprints is handed to
 * the revocation service. The request mapping comes from the implemented interface, and the
 * caller's principal is accepted but not consulted.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.controller.impl;

import de.zalrono.ums.service.deviceconnector.deviceinterface.controller.IClientCertRevocationController;
import de.zalrono.ums.service.deviceconnector.deviceinterface.service.ICertificateRevocationService;

import java.security.Principal;
import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ClientCertRevocationController implements IClientCertRevocationController {

    private final ICertificateRevocationService certificateRevocationService;

    public ClientCertRevocationController(ICertificateRevocationService certificateRevocationService) {
        this.certificateRevocationService = certificateRevocationService;
    }

    @Override
    public ResponseEntity<String> revokeCertificates(Principal principal, List<String> revokedCertificates) {
        // Each string in the list is passed on as a fingerprint, and the reply is an empty 200
        // once the service call returns.
        this.certificateRevocationService.addRevokedFingerprints(revokedCertificates);
        return ResponseEntity.ok().build();
    }
}

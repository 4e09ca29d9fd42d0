/*
 * Declares a POST endpoint that takes a JSON list of certificate strings to revoke, with the
 * authenticated principal injected by Spring Security, and returns a string body.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.controller;

import java.security.Principal;
import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

public interface IClientCertRevocationController {

    @PostMapping(path = "/connector/revokecertificate", consumes = MediaType.APPLICATION_JSON_VALUE)
    ResponseEntity<String> revokeCertificates(@AuthenticationPrincipal Principal principal,
        @RequestBody List<String> certificatesToRevoke);

}

/*
 * Declares the EST endpoints: a GET returning CA certificates and two POSTs, for enrollment and
 * re-enrollment, that take a PKCS#10 request body as text.
 */
package de.zalrono.ums.service.deviceconnector.est.controller;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.ResponseBody;

public interface IEstController
{
    @GetMapping(value = "/cacerts")
    @ResponseBody
    ResponseEntity<String> getCaCerts();

    @PostMapping(value = "/simpleenroll", consumes = "application/pkcs10")
    @ResponseBody
    ResponseEntity<String> simpleEnroll( @RequestHeader Map<String, String> headers,
                               @RequestBody String signedCertificate );

    @PostMapping(value = "/simplereenroll", consumes = "application/pkcs10")
    @ResponseBody
    ResponseEntity<String> simpleReEnroll( @RequestHeader Map<String, String> headers,
                               @RequestBody String signedCertificate );
}

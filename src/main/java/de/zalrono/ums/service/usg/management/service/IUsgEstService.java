package de.zalrono.ums.service.usg.management.service;

import org.springframework.http.ResponseEntity;

/**
 * EST requests are relayed as management commands; the returned entity carries the reply's status
 * code and data, or 500 with a message when the reply is empty or fails.
 */
public interface IUsgEstService {

    /**
     * Requests the Ca Certs from the OS11.
     *
     * @return Http response entity containing Ca Certs as String
     */
    ResponseEntity<String> getCaCerts();

    /**
     * Requests the signed certificate for a new enroll request from the OS11.
     *
     * @param authenticationHeader Auth header including username and password
     * @param signedCertificate    Signed CertificateRequest
     * @return Http Response entity containing the signed Certificate
     */
    ResponseEntity<String> simpleEnroll(String authenticationHeader, String signedCertificate);

    /**
     * Requests the signed certificate for a new re-enroll request from the OS11.
     *
     * @param signedCertificate Signed Certificate
     * @return Http Response entity containing the re-signed Certificate
     */
    ResponseEntity<String> simpleReEnroll(String signedCertificate);

}

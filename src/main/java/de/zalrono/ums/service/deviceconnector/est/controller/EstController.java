package de.zalrono.ums.service.deviceconnector.est.controller;

import de.zalrono.ums.service.deviceconnector.est.client.IEstDomainClient;
import de.zalrono.ums.service.deviceconnector.est.data.EstCommandDTO;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/device/.well-known/est")
public class EstController implements IEstController {

    private static final Log log = LogFactory.getLog(EstController.class);
    
    private static final String PKCS7_CONTENT_TYPE = "application/pkcs7-mime";
    private static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
    private static final String BASE64_ENCODING = "base64";

    private static String HTTP_AUTHORIZATION = "authorization";

    private IEstDomainClient domainClientService;

    @Autowired
    public EstController(IEstDomainClient domainClient) {
        // The domain client is set only here and never replaced.
        log.debug("EST Controller initialized");
        domainClientService = domainClient;
    }

    /**
     * Fetches the CA certificates from the domain client and returns them as a
     * base64 encoded PKCS #7 response.
     * @return the CA certificates, or the domain client's error status
     */
    @Override
    public ResponseEntity<String> getCaCerts() {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.add(HttpHeaders.CONTENT_TYPE, PKCS7_CONTENT_TYPE);
        // The body is forwarded unchanged, so this header only holds if the domain client already
        // returns base64 text.
        httpHeaders.add(CONTENT_TRANSFER_ENCODING, BASE64_ENCODING);

        ResponseEntity<String> responseEntity = domainClientService.getCaCerts();
        return getParsedResponse(httpHeaders, responseEntity);
    }

    /**
     * Passes the request body and the authorization header to the domain client
     * for enrollment and returns its result as a base64 encoded PKCS #7
     * certs-only response.
     * @param headers the request headers
     * @param signedCertificate the request body
     * @return the enrollment result, or the domain client's error status
     */
    @Override
    public ResponseEntity<String> simpleEnroll(@RequestHeader Map<String, String> headers, @RequestBody String signedCertificate) {
        HttpHeaders httpHeaders = new HttpHeaders();
        // Enrollment replies add smime-type=certs-only to the PKCS #7 type, while getCaCerts sends
        // the bare type.
        httpHeaders.add(HttpHeaders.CONTENT_TYPE, PKCS7_CONTENT_TYPE + "; smime-type=certs-only");
        httpHeaders.add(CONTENT_TRANSFER_ENCODING, BASE64_ENCODING);

        ResponseEntity<String> simpleEnroll = domainClientService
                .enroll(new EstCommandDTO(signedCertificate),headers.get(HTTP_AUTHORIZATION));
        return getParsedResponse(httpHeaders, simpleEnroll);
    }

    /**
     * Passes the request body to the domain client for re-enrollment and returns
     * its result as a base64 encoded PKCS #7 certs-only response.
     */
    @Override
    public ResponseEntity<String> simpleReEnroll(@RequestHeader Map<String, String> headers, @RequestBody String signedCertificate) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.add(HttpHeaders.CONTENT_TYPE, PKCS7_CONTENT_TYPE + "; smime-type=certs-only");
        httpHeaders.add(CONTENT_TRANSFER_ENCODING, BASE64_ENCODING);

        ResponseEntity<String> simpleReEnroll = domainClientService
                .reEnroll(new EstCommandDTO(signedCertificate));
        return getParsedResponse(httpHeaders, simpleReEnroll);
    }

    /**
     * Maps the domain client's reply to the device response. Only an exact 200 OK keeps the body
     * and gets the given headers. Any other status, 201 or 204 included, is passed on with no body
     * and no headers.
     */
    private static ResponseEntity<String> getParsedResponse(HttpHeaders httpHeaders,
            ResponseEntity<String> responseEntity) {
        if(responseEntity !=null) {
            if (responseEntity.getStatusCode().equals(HttpStatus.OK)){
                return new ResponseEntity<>(responseEntity.getBody(), httpHeaders, HttpStatus.OK);
            }
            return new ResponseEntity<>(responseEntity.getStatusCode());
        }
        // A null reply from the domain client becomes 500 with no body.
        return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
    }
}

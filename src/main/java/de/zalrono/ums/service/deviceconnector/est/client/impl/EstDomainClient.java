/*
 * Forwards EST commands to a domain service over HTTP and records its error responses in the
 * device authentication log. Each public method joins the configured EST domain base path with a
 * fixed command suffix and sends the request through the shared HTTP client. CA certificate fetch,
 * re-enrollment and the UMS certificate request use the client's default headers with service
 * authentication, while enrollment sends the caller's header. Error bodies are read as RFC 7807
 * problem details, and two recognised problem types add the unit id to the log entry.
 */
package de.zalrono.ums.service.deviceconnector.est.client.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.zalrono.libs.igelrest.http.HttpBaseClient;
import de.zalrono.ums.log.logger.DeviceAuthenticationLog;
import de.zalrono.ums.service.deviceconnector.base.config.DomainServiceProperties;
import de.zalrono.ums.service.deviceconnector.est.client.IEstDomainClient;
import de.zalrono.ums.service.deviceconnector.est.data.EstCommandDTO;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ProblemDetail;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientResponseException;

@Component
public class EstDomainClient implements IEstDomainClient
{
    private static final Logger log = LoggerFactory.getLogger( EstDomainClient.class );

    private final HttpBaseClient httpBaseClient;
    private final ObjectMapper mapper;
    private final DomainServiceProperties domainServiceProperties;
    private DeviceAuthenticationLog deviceAuthenticationLog;

    /**
     * Suffixes appended directly to the EST domain base path; the processid parameter is followed
     * by the raw process id.
     */
    private static final String EST_CMD_CACERTS = "/cacerts";
    private static final String EST_CMD_ENROLL = "/enroll";
    private static final String EST_CMD_REENROLL = "/reenroll";
    private static final String EST_CMD_UMSCERT = "/getumsclientcert";
    private static final String PROCESS_ID_PARAM = "?processid=";

    /**
     * Key looked up in a problem detail's extra properties to find the unit id for the log entry.
     */
    private static final String UNIT_ID = "unitid";

    /**
     * One of the two problem type URIs compared with a failed response's type; a match makes
     * enroll and reenroll log the unit id and makes cacerts log the problem's detail text.
     */
    private static final String CLIENT_CERT_CHECK_ERROR_URL = "https://example.org/check-client-cert";

    private static final String EST_ERROR_URL = "https://example.org/est-error";

    protected EstDomainClient( HttpBaseClient httpBaseClient, ObjectMapper objectMapper,
                               DomainServiceProperties domainServiceProperties,
                               DeviceAuthenticationLog deviceAuthenticationLog )
    {
        this.httpBaseClient = httpBaseClient;
        this.mapper = objectMapper;
        this.domainServiceProperties = domainServiceProperties;
        this.deviceAuthenticationLog = deviceAuthenticationLog;
    }

    /**
     * Returns the domain's response unchanged on success and null on any error status, so callers
     * must check for null; exceptions other than RestClientResponseException are not caught and
     * reach the caller.
     */
    public ResponseEntity<String> getCaCerts()
    {
        log.trace( "Send Est CaCerts command to Domain" );
        HttpHeaders standardHeaders = httpBaseClient.createDefaultHttpHeadersWithServiceAuth();
        try
        {
            return httpBaseClient.getForEntity( domainServiceProperties.getEstDomain().getDomainServiceBasePath()
                                                        + EST_CMD_CACERTS, standardHeaders, String.class );
        }
        catch( RestClientResponseException e )
        {
            // Only the first Content-Type value is checked, and it must equal
            // application/problem+json exactly. A value with parameters, such as a charset, takes
            // the generic branch below, as does a response without headers or without Content-Type.
            Optional<String> contentType = Optional.ofNullable( e.getResponseHeaders() )
                                                  .map( headers -> headers.getFirst( "Content-Type" ) );
            if( contentType.isPresent() && "application/problem+json".equals( contentType.get() ) )
            {
                String json = e.getResponseBodyAsString();
                try
                {
                    ProblemDetail problemDetail = mapper.readValue( json, ProblemDetail.class );
                    String type = problemDetail.getType().toString();
                    // A known problem type logs the detail text the domain sent; any other type
                    // logs the exception's own message instead.
                    if( CLIENT_CERT_CHECK_ERROR_URL.equals( type ) || EST_ERROR_URL.equals( type ) )
                    {
                        deviceAuthenticationLog.logError( "/cacerts", problemDetail.getDetail() );
                    }
                    else
                    {
                        deviceAuthenticationLog.logError( "/cacerts", e.getMessage() );
                    }
                }
                catch( JsonProcessingException ex )
                {
                    // An unreadable problem body goes only to the application log, not to the
                    // device authentication log, and the method still returns null.
                    log.warn( "Json processing failed in EstDomainClient" );
                }
            }
            else
            {
                deviceAuthenticationLog.logError( "/cacerts", e.getMessage() );
            }

            return null;
        }
    }

    /**
     * Sends JSON with the caller's Authorization value instead of service auth. An error reply
     * becomes a bodiless response with the problem's status, e.g. a problem with status 403 yields
     * an empty 403, and an unreadable body yields an empty 500.
     */
    public ResponseEntity<String> enroll( EstCommandDTO commandDTO, String authenticationHeader )
    {
        log.trace( "Send Est Enroll command to Domain" );
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.add( "Content-Type", "application/json" );
        httpHeaders.add( "Authorization", authenticationHeader );

        ResponseEntity<String> responseEntity;
        try
        {
            responseEntity = httpBaseClient.postForEntity( domainServiceProperties.getEstDomain()
                                                                  .getDomainServiceBasePath() + EST_CMD_ENROLL,
                                                           httpHeaders,
                                                           commandDTO,
                                                           String.class );
        }
        catch( RestClientResponseException exc )
        {
            String json = exc.getResponseBodyAsString();
            try
            {
                ProblemDetail problemDetail = mapper.readValue( json, ProblemDetail.class );
                String type = problemDetail.getType().toString();

                if( CLIENT_CERT_CHECK_ERROR_URL.equals( type ) || EST_ERROR_URL.equals( type ) )
                {
                    // Empty when the problem carries no unitid property, so the entry is still
                    // logged with the unit id overload.
                    String unitId = extractUnitIdFromProblemDetail( problemDetail );
                    deviceAuthenticationLog.logError( unitId, "/enroll", problemDetail.getDetail() );
                }
                else
                {
                    // Other problem types are logged by endpoint only, still with the domain's
                    // detail text.
                    deviceAuthenticationLog.logError( "/enroll", problemDetail.getDetail() );
                }

                responseEntity = new ResponseEntity<>( HttpStatus.valueOf( problemDetail.getStatus() ) );
            }
            catch( JsonProcessingException e )
            {
                // The parser's message is logged in place of a problem detail.
                deviceAuthenticationLog.logError( "/enroll", e.getMessage() );
                responseEntity = new ResponseEntity<>( HttpStatus.INTERNAL_SERVER_ERROR );
            }
        }
        return responseEntity;
    }

    /**
     * Re-enrolls with the service's own credentials; error handling matches enroll, so the caller
     * gets the domain's response, an empty response with the problem status, or an empty 500.
     */
    public ResponseEntity<String> reEnroll( EstCommandDTO commandDTO )
    {
        log.trace( "Send Est ReEnroll command to Domain" );
        HttpHeaders standardHeaders = httpBaseClient.createDefaultHttpHeadersWithServiceAuth();
        try
        {
            return httpBaseClient.postForEntity( domainServiceProperties.getEstDomain().getDomainServiceBasePath()
                                                         + EST_CMD_REENROLL,
                                                 standardHeaders,
                                                 commandDTO,
                                                 String.class );
        }
        catch( RestClientResponseException e )
        {
            String json = e.getResponseBodyAsString();

            ResponseEntity<String> responseEntity;
            try
            {
                ProblemDetail problemDetail = mapper.readValue( json, ProblemDetail.class );
                String type = problemDetail.getType().toString();
                if( CLIENT_CERT_CHECK_ERROR_URL.equals( type ) || EST_ERROR_URL.equals( type ) )
                {
                    String unitId = extractUnitIdFromProblemDetail( problemDetail );
                    deviceAuthenticationLog.logError( unitId, "/reenroll", problemDetail.getDetail() );
                }
                else
                {
                    deviceAuthenticationLog.logError( "/reenroll", problemDetail.getDetail() );
                }
                responseEntity = new ResponseEntity<>( HttpStatus.valueOf( problemDetail.getStatus() ) );
            }
            catch( JsonProcessingException exc )
            {
                deviceAuthenticationLog.logError( "/reenroll", exc.getMessage() );
                responseEntity = new ResponseEntity<>( HttpStatus.INTERNAL_SERVER_ERROR );
            }
            return responseEntity;
        }
    }

    /**
     * The process id is appended as the processid query value, e.g. p1 gives base path +
     * /getumsclientcert?processid=p1, and a null id gives processid=null. Error statuses are not
     * caught here, so RestClientResponseException reaches the caller.
     */
    public ResponseEntity<String> getUmsClientCert( EstCommandDTO commandDTO, String processId )
    {
        log.trace( "Send get ums client cert to Domain" );
        HttpHeaders standardHeaders = httpBaseClient.createDefaultHttpHeadersWithServiceAuth();
        return httpBaseClient.postForEntity( domainServiceProperties.getEstDomain().getDomainServiceBasePath()
                                                     + EST_CMD_UMSCERT
                                                     + PROCESS_ID_PARAM
                                                     + processId,
                                             standardHeaders,
                                             commandDTO,
                                             String.class );
    }

    /**
     * Returns the unitid property as text, e.g. a numeric 42 becomes "42", or an empty string when
     * the properties map is absent or lacks the key; the map is null-checked before the key is
     * read.
     */
    private String extractUnitIdFromProblemDetail( ProblemDetail problemDetail )
    {
        String unitId = "";
        if( problemDetail.getProperties() != null
              && Objects.requireNonNull( problemDetail.getProperties() ).get( UNIT_ID ) != null )
        {
            unitId = Objects.requireNonNull( problemDetail.getProperties() ).get( UNIT_ID ).toString();
        }
        return unitId;
    }
}

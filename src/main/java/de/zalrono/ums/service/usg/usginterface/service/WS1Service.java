package de.zalrono.ums.service.usg.usginterface.service;

import com.fasterxml.jackson.core.JsonProcessingException;

import de.zalrono.ums.service.usg.usginterface.constants.WS1LogonErrorCodes;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.ThinClientEnrollmentDto;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1ActionStatusResponseDto;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1ActionsDto;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1ConfigurationDto;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1ConfigurationTestStatusDto;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1DeviceResponseDto;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.Ws1ActionsStatusDto;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.profiles.WS1Profile;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.profiles.WS1UuidAndProfileRequestDto;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.samples.ThinClientDetailsAndUuidDto;
import de.zalrono.ums.service.usg.usginterface.service.data.WS1AuthenticationToken;
import de.zalrono.ums.service.usg.usginterface.utils.JsonUtils;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Forwards thin-client requests to the WS1 device gateway. Until initWS1Service is called with an
 * activated configuration, restTemplate is null and every call answers 503 without contacting WS1.
 */
@Service
@ConditionalOnProperty(prefix = "setup.config", name = "ws1.enabled")
public class WS1Service {

    private static final Logger log = LoggerFactory.getLogger(WS1Service.class);

    private boolean isWs1Activated = false;
    private String deviceGatewayUrl = "";

    @Autowired
    private WS1AuthenticationService ws1AuthenticationService;

    /**
     * Null means not configured or deactivated; sendCommand2WS1 relies on this.
     */
    private volatile RestTemplate restTemplate = null;

    /**
     * The RestTemplate is created when the service is initialized with a WS1 configuration.
     */
    @Autowired
    public WS1Service() {

        // restTemplate stays null until initWS1Service builds it; ws1AuthenticationService arrives
        // by field injection or setWs1AuthenticationService.
        this.restTemplate = null;
    }

    /**
     * This enrolls a device into the WS1 service by sending a detailed device info
     * to the WS1 API.
     *
     * @param thinClientEnrollmentDto
     * @return a ResponseEntity containing the POST call's response from WS1.
     */
    public ResponseEntity<WS1DeviceResponseDto> enrollDevice(ThinClientEnrollmentDto thinClientEnrollmentDto) {

        log.info("Enroll device with TCNAME = {} to WS1...", thinClientEnrollmentDto.getUdid());

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.add("Content-Type", MediaType.APPLICATION_JSON_VALUE);
        httpHeaders.add("Accept", MediaType.APPLICATION_JSON_VALUE);
        return this.sendCommand2WS1(HttpMethod.POST,
                createHttpEntity(thinClientEnrollmentDto, httpHeaders), "/enrollment/devices",
                WS1DeviceResponseDto.class);
    }

    /**
     * This unenrolls a device from the WS1 service.
     *
     * @param deviceUuid
     * @return a ResponseEntity containing the POST call's response from WS1.
     */
    public ResponseEntity<String> unenrollDevice(String deviceUuid) {

        log.info("UnEnroll device with WS1 UUID = {} from WS1...", deviceUuid);

        // String.valueOf keeps the check from throwing on a null id. The id is concatenated into
        // the URL string, so it must form exactly one path segment; otherwise 400 is returned and
        // WS1 is not contacted.
        if (!isSinglePathSegment(String.valueOf(deviceUuid))) {
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.add("Content-Type", MediaType.APPLICATION_JSON_VALUE);
        httpHeaders.add("Accept", MediaType.APPLICATION_JSON_VALUE);
        // No body is sent; the UUID in the path identifies the device.
        return this.sendCommand2WS1(HttpMethod.POST, createHttpEntity(null, httpHeaders),
                "/enrollment/devices/" + deviceUuid + "/unenroll", String.class);
    }

    /**
     * This will send TcDetails of a TC device to the WS1 device-samples api so we
     * are able to see static data from the thinlient in the WS1 console for a
     * device.
     *
     * @param dto: contains the thinclient information in a ws1 DTO and the WS1
     *             UUID..
     * @return a ResponseEntity containing the POST calls's response from WS1.
     */
    public ResponseEntity<String> sendDeviceDetails(ThinClientDetailsAndUuidDto dto) {

        if (!isSinglePathSegment(String.valueOf(dto.getUuid()))) {
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.add("Content-Type", MediaType.APPLICATION_OCTET_STREAM_VALUE);
        String urlPath = "/device-samples/v1/devices/" + dto.getUuid();

        return this.sendCommand2WS1(HttpMethod.POST, createHttpEntity(dto.getThinClientDetailsDto(), httpHeaders),
                urlPath, String.class);
    }

    /**
     * This sends a command 2 WS1
     *
     * @param urlPath:      the url path string which will be added to the deviceGateway
     *                      address
     * @return a ResponseEntity containing the response from WS1, or 503(service
     * unavailable) if the service has not been initialized.
     */
    private <T> ResponseEntity<T> sendCommand2WS1(HttpMethod httpMethod, HttpEntity<String> httpEntity, String urlPath,
                                                  Class<T> responseType) {

        // Not initialized: answer 503 instead of calling WS1.
        if (this.restTemplate != null) {

            ResponseEntity<T> responseEntity = this.restTemplate.exchange(this.deviceGatewayUrl + urlPath, httpMethod,
                    httpEntity, responseType);
            // Only body and status are copied into the result; WS1's response headers are dropped.
            return new ResponseEntity<>(responseEntity.getBody(), responseEntity.getStatusCode());

        } else {

            return new ResponseEntity<>(HttpStatus.SERVICE_UNAVAILABLE);
        }
    }

    /**
     * This will update the status of WS1 actions...
     *
     * @param deviceUuid
     * @param dto
     * @return a ResponseEntity containing the PATCH call's response from WS1.
     */
    public ResponseEntity<WS1ActionStatusResponseDto> updateActionStatus(String deviceUuid, Ws1ActionsStatusDto dto) {

        if (!isSinglePathSegment(String.valueOf(deviceUuid))) {
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.add("Content-Type", MediaType.APPLICATION_JSON_VALUE);
        httpHeaders.add("Accept", MediaType.APPLICATION_JSON_VALUE);
        String urlPath = "/devices/" + deviceUuid + "/actions-status";

        return this.sendCommand2WS1(HttpMethod.PATCH, createHttpEntity(dto, httpHeaders), urlPath,
                WS1ActionStatusResponseDto.class);
    }

    /**
     * This will get the actions which has to be sent to the device
     *
     * @param deviceUuid
     * @return a ResponseEntity containing the actions from WS1
     */
    public ResponseEntity<WS1ActionsDto> getActionCommands(String deviceUuid) {

        if (!isSinglePathSegment(String.valueOf(deviceUuid))) {
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }

        // The query part is fixed here; rejecting '?' and '#' in the id keeps it from adding query
        // parameters or cutting them off.
        String url = "/devices/" + deviceUuid
                + "/actions?action-category=ADMIN_ACTION,RESOURCE_ACTION&resource-type=PROFILES";

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.add("Content-Type", MediaType.APPLICATION_JSON_VALUE);
        httpHeaders.add("Accept", MediaType.APPLICATION_JSON_VALUE);

        return this.sendCommand2WS1(HttpMethod.GET, createHttpEntity(null, httpHeaders), url, WS1ActionsDto.class);
    }

    /**
     * Fetch a ws1 profile or all profiles from the WS1 system...
     *
     * @param dto
     * @return a ResponseEntity containing the POST calls's response from WS1.
     */
    public ResponseEntity<WS1Profile[]> fetchWS1Profile(WS1UuidAndProfileRequestDto dto) {

        if (!isSinglePathSegment(String.valueOf(dto.getDeviceUuid()))) {
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }

        String url = String.format("/devices/%s/profiles/query", dto.getDeviceUuid());

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.add("Content-Type", MediaType.APPLICATION_JSON_VALUE);
        httpHeaders.add("Accept", MediaType.APPLICATION_JSON_VALUE);

        return this.sendCommand2WS1(HttpMethod.POST, createHttpEntity(dto.getRequestDto(), httpHeaders), url,
                WS1Profile[].class);
    }

    /**
     * @param ws1ConfigurationDto
     * @return true if AuthenticationService could be initialized, else false
     */
    public boolean initWS1Service(WS1ConfigurationDto ws1ConfigurationDto) {

        // Deactivation clears the template and the credentials, so later calls get 503 and no
        // token is requested.
        if (!ws1ConfigurationDto.isWs1Activated()) {
            this.restTemplate = null;
            this.ws1AuthenticationService.invalidateAuthenticationService();
            return false;

        } else {

            this.isWs1Activated = ws1ConfigurationDto.isWs1Activated();
            this.deviceGatewayUrl = ws1ConfigurationDto.getDeviceGatewayUrl();

            // Credentials go in before the template is built and before the token check below. A
            // missing URL, id or secret leaves the auth service uninitialized, and the check then
            // returns false.
            this.ws1AuthenticationService.initAuthenticationService(
                    ws1ConfigurationDto.getYatsUrl(), ws1ConfigurationDto.getClientId(),
                    ws1ConfigurationDto.getClientSecret());

            RestTemplate template = new RestTemplate();

            // Apache HttpClient backs the template because the JDK HttpURLConnection default
            // cannot send PATCH, which updateActionStatus uses. The template is published once it
            // has it.
            HttpClient httpClient = HttpClientBuilder.create().build();
            template.setRequestFactory(new HttpComponentsClientHttpRequestFactory(httpClient));
            this.restTemplate = template;

            // Logs in right away to prove the credentials. On failure the template stays in place,
            // so later calls still go out, without a bearer header while no token can be had.
            if (this.ws1AuthenticationService.getAuthenticationToken() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param object
     * @param httpHeaders
     * @return a HttpEntity<>, or null if the object could not be converted into json
     */
    private HttpEntity<String> createHttpEntity(Object object, HttpHeaders httpHeaders) {

        // May trigger a login when the cached token is missing or near expiry. Without a token the
        // request is still built, with no Authorization header.
        WS1AuthenticationToken token = this.ws1AuthenticationService.getAuthenticationToken();
        HttpEntity<String> request = null;

        if (token != null) {
            httpHeaders.setBearerAuth(token.getAccessToken());
        }

        try {

            if (object != null) {
                request = new HttpEntity<>(JsonUtils.objectToJsonString(object), httpHeaders);

            } else {
                request = new HttpEntity<>(null, httpHeaders);
            }

        } catch (JsonProcessingException e) {
            log.error("Could not convert client object into json...");
        }

        return request;
    }

    /**
     * @param value the value which will be placed into the url path
     * @return true if the value forms exactly one path segment
     */
    private static boolean isSinglePathSegment(String value) {
        // Rejects anything that would change the URL beyond one segment: empty, "." and ".."
        // (resolved as path steps), '/' and '\\' (segment separators), and '?' and '#' (start of
        // query or fragment).
        return !value.isEmpty() && !".".equals(value) && !"..".equals(value)
                && value.chars().noneMatch(c -> c == '/' || c == '\\' || c == '?' || c == '#');
    }

    /**
     * Lets a WS1AuthenticationService be supplied without Spring field injection.
     */
    protected void setWs1AuthenticationService(WS1AuthenticationService ws1AuthenticationService) {
        this.ws1AuthenticationService = ws1AuthenticationService;
    }

    /**
     * @return a WS1ConfigurationTestStatusDto
     */
    public WS1ConfigurationTestStatusDto testWS1Service(WS1ConfigurationDto ws1ConfigurationDto) {

        // result keeps the DTO's defaults unless a token comes back.
        WS1ConfigurationTestStatusDto result = new WS1ConfigurationTestStatusDto();
        WS1AuthenticationToken authenticationToken;

        try {
            // Tests the submitted configuration's credentials directly; it does not require
            // initWS1Service to have run.
            authenticationToken = this.ws1AuthenticationService.loginGetAuthenticationTokenTest(ws1ConfigurationDto.getYatsUrl(), ws1ConfigurationDto.getClientId(), ws1ConfigurationDto.getClientSecret());
            if (authenticationToken != null) {
                result.setResult(true);
            }
        } catch (Exception e) {

            // Any login failure, from a bad URL to rejected credentials, is reported as the single
            // AUTHENTICATION_ERROR code.
            result.setErrorCode(WS1LogonErrorCodes.AUTHENTICATION_ERROR);
            result.setResult(false);
        }

        return result;
    }
}

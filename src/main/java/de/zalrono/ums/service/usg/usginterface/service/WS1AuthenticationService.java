package de.zalrono.ums.service.usg.usginterface.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1AuthenticationDto;
import de.zalrono.ums.service.usg.usginterface.service.data.WS1AuthenticationToken;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Holds the token-service credentials and caches one bearer token. The token is renewed by a
 * client-credentials login when it is missing or near expiry.
 */
@Service
@ConditionalOnProperty(prefix = "setup.config", name = "ws1.enabled")
public class WS1AuthenticationService {

    private static final Logger log = LoggerFactory.getLogger(WS1AuthenticationService.class);

    private String yatsUrl;

    private String clientId;

    private String clientSecret;

    private boolean serviceInitialized = false;

    private static final String YATS_URL_CONNECTION_TOKEN = "/connect/token";

    private RestTemplate restTemplate = new RestTemplate();

    /**
     * Safety margin: a cached token is renewed this many seconds before its stated expiry.
     */
    private static long TIME_BUFFER = 60L; // 60 seconds...

    private volatile WS1AuthenticationToken ws1AuthenticationToken;

    public void invalidateAuthenticationService() {
        initAuthenticationService(null, null, null);
    }

    /**
     * All or nothing: if any argument is null, all three are cleared and the service reports
     * itself uninitialized, so getAuthenticationToken returns null. Either way the cached token is
     * dropped, so a new configuration logs in anew.
     */
    public void initAuthenticationService(String yatsUrl, String clientId, String clientSecret) {

        this.ws1AuthenticationToken = null;

        if ((yatsUrl != null) && (clientId != null) && (clientSecret != null)) {
            this.yatsUrl = yatsUrl;
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            serviceInitialized = true;

        } else {
            this.yatsUrl = null;
            this.clientId = null;
            this.clientSecret = null;
            this.serviceInitialized = false;
        }
    }

    /**
     * @return null, if AuthService has not been initialized with availble WS1 data
     * or if the WS1Service could not be contacted. Elsewise it will return a
     * valid authentication token
     */
    public WS1AuthenticationToken getAuthenticationToken() {

        if (serviceInitialized) {

            try {

                // Reuse the cached token only while it has more than TIME_BUFFER left. Example:
                // expiresIn 3600 obtained at 10:00:00 gives an expiry of 11:00:00, so the token is
                // reused until 10:59:00 and a new login happens after that.
                if ((this.ws1AuthenticationToken != null) && (this.ws1AuthenticationToken.getExpireDateTime()
                        .minusSeconds(TIME_BUFFER).isAfter(LocalDateTime.now()))) {

                    return this.ws1AuthenticationToken;

                } else {

                    return loginGetAuthenticationToken();
                }

            } catch (Exception ex) {

                // Any failure, such as an HTTP error or an unreadable response, drops the cached
                // token, so the next call tries a fresh login.
                log.error(ex.getLocalizedMessage(), ex);
                this.ws1AuthenticationToken = null;
                return null;
            }

        } else {

            log.error("WS1AuthenticationService not initialized!!");
            return null;
        }
    }

    /**
     * @return a token from the authentication service
     * @throws Exception search for the error message inside the exception for
     *                   detailed information...
     */
    private WS1AuthenticationToken loginGetAuthenticationToken() throws Exception {

        // The clock is read before the request, so the stored expiry is counted from before the
        // round trip and errs early rather than late.
        LocalDateTime nowDateTime = LocalDateTime.now();
        WS1AuthenticationDto authenticationDto = loginToAuthenticationService();

        // Filled before it is cached, so other threads never see a token without expiry
        WS1AuthenticationToken token = new WS1AuthenticationToken();
        token.setAccessToken(authenticationDto.getAccessToken());
        token.setExpiresIn(authenticationDto.getExpiresIn());
        token.setScope(authenticationDto.getScope());
        token.setTokenType(authenticationDto.getTokenType());
        token.setExpireDateTime(nowDateTime
                .plus(authenticationDto.getExpiresIn(), ChronoUnit.SECONDS));
        this.ws1AuthenticationToken = token;

        return token;
    }

    /**
     * @return the WS1AuthenticationDto containing information about the actual
     * authentication token...
     * @throws JsonProcessingException
     */
    private WS1AuthenticationDto loginToAuthenticationService() throws JsonProcessingException {

        // yatsUrl is used as given; a base ending in "/" yields a double slash before
        // connect/token.
        String azureAppTokenUrl = yatsUrl + YATS_URL_CONNECTION_TOKEN;

        // Spring's form converter writes a MultiValueMap body; with only String values it goes out
        // as application/x-www-form-urlencoded.
        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        map.add("grant_type", "client_credentials");
        map.add("client_id", clientId);
        map.add("client_secret", clientSecret);
        map.add("scope", "uem-api");

        ResponseEntity<String> exchange = restTemplate.exchange(azureAppTokenUrl, HttpMethod.POST,
                new HttpEntity<>(map), String.class);

        String responseBody = exchange.getBody();

        assert ((responseBody != null));

        return (new ObjectMapper().readValue(responseBody, WS1AuthenticationDto.class));
    }

    /**
     * @return the WS1AuthenticationDto containing information about the actual
     * authentication token...
     * @throws JsonProcessingException
     */
    private WS1AuthenticationDto loginToAuthenticationService(String yatsUrl, String clientId, String clientSecret) throws JsonProcessingException {

        String azureAppTokenUrl = yatsUrl + YATS_URL_CONNECTION_TOKEN;

        MultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        map.add("grant_type", "client_credentials");
        map.add("client_id", clientId);
        map.add("client_secret", clientSecret);
        map.add("scope", "uem-api");

        ResponseEntity<String> exchange = restTemplate.exchange(azureAppTokenUrl, HttpMethod.POST,
                new HttpEntity<>(map), String.class);

        String responseBody = exchange.getBody();

        assert ((responseBody != null));

        return (new ObjectMapper().readValue(responseBody, WS1AuthenticationDto.class));
    }

    /**
     * @return a token from the authentication service
     * @throws Exception search for the error message inside the exception for
     *                   detailed information...
     */
    private WS1AuthenticationToken loginGetAuthenticationToken(String yatsUrl, String clientId, String clientSecret) throws Exception {

        LocalDateTime nowDateTime = LocalDateTime.now();
        WS1AuthenticationDto authenticationDto = loginToAuthenticationService(yatsUrl, clientId, clientSecret);

        WS1AuthenticationToken token = new WS1AuthenticationToken();
        token.setAccessToken(authenticationDto.getAccessToken());
        token.setExpiresIn(authenticationDto.getExpiresIn());
        token.setScope(authenticationDto.getScope());
        token.setTokenType(authenticationDto.getTokenType());
        token.setExpireDateTime(nowDateTime
                .plus(authenticationDto.getExpiresIn(), ChronoUnit.SECONDS));

        return token;
    }

    /*
     * Logs in with the given credentials, used to test a WS1 configuration...
     */
    public WS1AuthenticationToken loginGetAuthenticationTokenTest(String yatsUrl, String clientId, String clientSecret) throws Exception {

        // Uses the given credentials rather than the configured ones, leaves the cached token as it
        // is, and lets exceptions through, so the caller can report why the login failed.
        return loginGetAuthenticationToken(yatsUrl, clientId, clientSecret);
    }
}

/*
 * Exposes JSON endpoints for first authentication and UMS user administration, delegating each to
 * injected services. The UMS first-authentication endpoint compares the one-time password with the
 * authenticated name and asks OneTimePasswordService for a password. The thin-client variant
 * routes through consumeOneTimePassword, which serialises credential retrieval with a lock on the
 * controller. The listing endpoints serialise names or an IP with JsonUtils and send a
 * Content-Length equal to the UTF-8 byte count through createResponseHeaders. Adding and uploading
 * users call the security logging service before the change itself.
 */
package de.zalrono.ums.service.usg.usginterface.controller.rest;

import de.zalrono.ums.service.usg.security.properties.USGProperties;
import de.zalrono.ums.service.usg.security.service.ISecurityLoggingService;
import de.zalrono.ums.service.usg.security.service.UserAdminService;
import de.zalrono.ums.service.usg.usginterface.authentication.UserCredentials;
import de.zalrono.ums.service.usg.usginterface.dto.rest.UmsUserCredentialsDto;
import de.zalrono.ums.service.usg.usginterface.dto.rest.UserCredentialsDto;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.FirstAuthDeviceType;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.UserAdminUploadUsersDto;
import de.zalrono.ums.service.usg.usginterface.service.ConnectionService;
import de.zalrono.ums.service.usg.usginterface.service.GatewayService;
import de.zalrono.ums.service.usg.usginterface.service.OneTimePasswordService;
import de.zalrono.ums.service.usg.usginterface.utils.JsonUtils;

import jakarta.servlet.http.HttpSession;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * JSON endpoints for first authentication of UMS users and thin clients, and for UMS user
 * administration.
 */
@RestController
public class UserAdminRestController extends AbstractRestController {

    /**
     * Loggers for debug traces and for failure messages; the security audit trail goes through
     * securityLoggingService instead.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(UserAdminRestController.class);
    private UserAdminService userAdminService;
    private GatewayService gatewayService;
    private USGProperties usgProperties;
    private ConnectionService connectionService;
    private OneTimePasswordService oneTimePasswordService;

    private ISecurityLoggingService securityLoggingService;

    /**
     * All six collaborators arrive through this constructor, so each field is set once before any
     * request mapping can run.
     */
    @Autowired
    public UserAdminRestController(UserAdminService userAdminService, GatewayService gatewayService,
                                   USGProperties usgProperties, ConnectionService connectionService,
                                   OneTimePasswordService oneTimePasswordService, ISecurityLoggingService securityLoggingService) {
        // Both base-class constructor arguments are passed as null; the collaborators this
        // controller uses are held in its own fields below.
        super(null, null);
        this.userAdminService = userAdminService;
        this.gatewayService = gatewayService;
        this.usgProperties = usgProperties;
        this.connectionService = connectionService;
        this.oneTimePasswordService = oneTimePasswordService;
        this.securityLoggingService = securityLoggingService;
    }

    /**
     * Both headers are required by default, so Spring rejects a request missing either one with
     * 400 before this method runs.
     */
    @RequestMapping(method = RequestMethod.GET, path = "/first-authentication-ums")
    ResponseEntity<String> firstAuthenticationUms(@RequestHeader("oneTimePassword") String oneTimePassword,
            @RequestHeader("providedUmsUserName") String providedUmsUserName, HttpSession session) {
        String responseBody;
        HttpStatus httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;

        // The one-time password is accepted only when it equals the name of the current
        // authenticated user. A null authentication falls through to the failure branch.
        Authentication currentUser = SecurityContextHolder.getContext().getAuthentication();

        if ((currentUser != null) && currentUser.getName().equals(oneTimePassword)) {
            // A null result means no credentials were issued. httpStatus then keeps its 500
            // default.
            String generatedPassword = oneTimePasswordService.consumeOneTimePassword(oneTimePassword,
                providedUmsUserName);
            // On success the body is the JSON of the user name, the generated password, an empty
            // list and the configured USG id.
            if (generatedPassword != null) {
                UmsUserCredentialsDto dto = new UmsUserCredentialsDto(providedUmsUserName, generatedPassword,
                    new ArrayList<>(), usgProperties.getUsgId());
                responseBody = dto.toJson();
                httpStatus = HttpStatus.OK;
                LOGGER.debug("First auth successful, send HTTP status 200 for user: {}", providedUmsUserName);
                securityLoggingService.logFirstAuthenticationUMS(providedUmsUserName);
            } else {
                responseBody = "First auth not successful: Could not retrieve new user credentials";
                LOGGER.error(responseBody);
            }
        } else {
            // Both failure branches send a plain message string as the body with status 500.
            responseBody = "First auth not successful: User differs from session user";
            LOGGER.error(responseBody);
        }

        MultiValueMap<String, String> headersMap = new HttpHeaders();
        // Content-Length counts UTF-8 bytes, not characters. For example, "ü" is one char but two
        // bytes.
        byte[] content = responseBody.getBytes(StandardCharsets.UTF_8);
        headersMap.set("Content-Length", String.valueOf(content.length));
        headersMap.set("Content-Type", MediaType.APPLICATION_JSON_VALUE);
        // createResponseHeaders receives the same byte count and the JSON media type, so success
        // and failure bodies carry matching Content-Length and Content-Type.
        return new ResponseEntity<>(responseBody,
            createResponseHeaders(String.valueOf(content.length), MediaType.APPLICATION_JSON_VALUE), httpStatus);
    }

    /**
     * There is no try/catch here, so an exception from logging, addUmsUser or toJson propagates to
     * Spring's error handling instead of producing a custom status. Unlike the listing endpoints,
     * no explicit Content-Length or Content-Type is set.
     */
    @RequestMapping(method = RequestMethod.POST, path = "/add-ums-user")
    ResponseEntity<String> addUMSUser(@RequestHeader("providedUmsUserName") String providedUmsUserName, HttpSession session, Principal principal) {
        // Logged before the user is added, so the attempt is recorded even if addUmsUser throws.
        securityLoggingService.logAddUMSUser(principal, providedUmsUserName);
        // The generated password is sent back in the response body, together with the configured
        // USG id.
        String generatedPassword = userAdminService.addUmsUser(providedUmsUserName);
        UmsUserCredentialsDto dto = new UmsUserCredentialsDto(providedUmsUserName, generatedPassword,
            new ArrayList<>(), usgProperties.getUsgId());
        String responseBody = dto.toJson();
        return new ResponseEntity<>(responseBody, HttpStatus.OK);
    }

    /**
     * A list such as ["a","b"] serialises to 9 bytes, so Content-Length is sent as "9". A
     * serialisation failure propagates through the throws clause.
     */
    @RequestMapping(method = RequestMethod.GET, path = "/list-connected-ums-user")
    ResponseEntity<String> listConnectedUmsUser(HttpSession httpSession) throws Exception {
        List<String> connectedUmsUserNames = connectionService.getAllConnectedUmsUserNames();
        String responseBody = JsonUtils.objectToJsonString(connectedUmsUserNames);
        return new ResponseEntity<>(responseBody, createResponseHeaders(
            String.valueOf(responseBody.getBytes(StandardCharsets.UTF_8).length), MediaType.APPLICATION_JSON_VALUE), HttpStatus.OK);
    }

    /**
     * The request body is bound into UserAdminUploadUsersDto by Spring's message conversion before
     * the method runs. A body that cannot be converted never reaches the catch below.
     */
    @RequestMapping(method = RequestMethod.POST, path = "/upload-users")
    ResponseEntity<String> uploadUsers(@RequestBody UserAdminUploadUsersDto users, HttpSession httpSession,
        Principal principal) {
        try {
            // Logged before the upload. Any exception from either call ends in a 500 with an empty
            // body, and the exception is not logged here.
            securityLoggingService.logUploadUsers(principal, users);

            userAdminService.uploadUsers(users);
        } catch (Exception e) {
            // The response has no body, so a caller cannot tell the logging failure from the
            // upload failure.
            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
        return new ResponseEntity<>(HttpStatus.OK);
    }

    /**
     * Names come from a Set, so their order in the JSON array follows the set's iteration order
     * and duplicates cannot appear.
     */
    @RequestMapping(method = RequestMethod.GET, path = "/list-connected-tc-user")
    ResponseEntity<String> listConnectedTCUsers(HttpSession httpSession) throws Exception {
        Set<String> allConnectedThinClientUserNames = connectionService.getAllConnectedThinClientUserNames();
        String responseBody = JsonUtils.objectToJsonString(allConnectedThinClientUserNames);
        return new ResponseEntity<>(responseBody, createResponseHeaders(
            String.valueOf(responseBody.getBytes(StandardCharsets.UTF_8).length), MediaType.APPLICATION_JSON_VALUE), HttpStatus.OK);
    }

    /**
     * The IP string is serialised as JSON, so the body is a quoted string. For example, abc
     * becomes "abc", which is 5 bytes.
     */
    @RequestMapping(method = RequestMethod.GET, path = "/get_public_tc_ip")
    ResponseEntity<String> getPublicTcIp(@RequestHeader("providedTcUserName") String providedTcUserName,
        HttpSession session) throws Exception {
        String publicIpForTC = connectionService.getPublicIpForTC(providedTcUserName);
        String responseBody = JsonUtils.objectToJsonString(publicIpForTC);
        return new ResponseEntity<>(responseBody, createResponseHeaders(
            String.valueOf(responseBody.getBytes(StandardCharsets.UTF_8).length), MediaType.APPLICATION_JSON_VALUE), HttpStatus.OK);
    }

    /**
     * Unlike the UMS variant, this endpoint does not compare the one-time password with the
     * authenticated name here. The check is left to consumeOneTimePasswordClient, which receives
     * the principal.
     */
    @RequestMapping(method = RequestMethod.GET, path = "/first-authentication-tc")
	ResponseEntity<String> firstAuthenticationThinClient(@RequestHeader("oneTimePassword") String oneTimePassword,
            @RequestHeader("providedDeviceId") String providedDeviceId, HttpSession session, Principal principal) {
		LOGGER.debug("Received first authentication request from thin client with provided deviceId '{}'",
                providedDeviceId);
        // The shared flow is parameterised by device type. This endpoint always passes tc.
        return consumeOneTimePassword(oneTimePassword, providedDeviceId, session, principal,
                FirstAuthDeviceType.tc);
    }

    /**
     * Returns 200 with the JSON of the user name, password and an empty list, or 400 with an empty
     * body when no credentials come back.
     */
    private ResponseEntity<String> consumeOneTimePassword(@RequestHeader("oneTimePassword") String oneTimePassword, @RequestHeader("providedDeviceId") String providedDeviceId, HttpSession session, Principal principal, FirstAuthDeviceType deviceType) {
		String responseBody;
		HttpStatus httpStatus;
		// Spring controllers are singletons by default, so this lock makes calls to consume a
		// one-time password run one at a time across all requests. Building the response happens
		// outside the lock.
		synchronized (this) {
			// The gateway service, principal and device type are all handed to the one-time
			// password service, which decides whether credentials are issued. A null result means
			// they were not.
			UserCredentials userCredentials = oneTimePasswordService.consumeOneTimePasswordClient(
                    gatewayService, oneTimePassword, providedDeviceId, principal, deviceType);

			if (userCredentials != null) {
				// Only the user name is logged; the password stays in the response body.
				LOGGER.debug("Received credentials with userName: '{}'.",
                        userCredentials.getUsername());
				UserCredentialsDto dto = new UserCredentialsDto(userCredentials.getUsername(),
                        userCredentials.getPassword(), new ArrayList<>());
				responseBody = dto.toJson();
				httpStatus = HttpStatus.OK;
			} else {
				LOGGER.error("Failed to receive credentials from UMS.");
				// On failure the body is empty, Content-Length is 0 and the status is 400.
				responseBody = "";
				httpStatus = HttpStatus.BAD_REQUEST;
			}
		}

        // The byte count is taken after the lock is released. An empty failure body gives "0", and
        // a body with a non-ASCII character counts more bytes than characters.
        return new ResponseEntity<>(responseBody, createResponseHeaders(
            String.valueOf(responseBody.getBytes(StandardCharsets.UTF_8).length), MediaType.APPLICATION_JSON_VALUE), httpStatus);
    }
}

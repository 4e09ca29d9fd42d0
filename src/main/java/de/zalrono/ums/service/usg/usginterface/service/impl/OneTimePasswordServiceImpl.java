/*
 * Handles one-time-password first authentication for thin clients and for UMS users. For a thin
 * client, the client method registers a waiter keyed by the password, sends a FIRST_AUTH request
 * to the UMS through the gateway, and blocks until the response method fills in credentials. On
 * success it caches the returned user with thin-client and confirmed authorities. For a UMS, the
 * OTP user loses its first-auth authority, is marked expired, and a UMS user with the provided
 * name is added. The pending-answer map is concurrent because the response method is not
 * synchronized and must reach a waiter while the requester holds the instance lock.
 */
package de.zalrono.ums.service.usg.usginterface.service.impl;

import de.zalrono.ums.service.usg.security.authentication.ConfirmedUserAuthority;
import de.zalrono.ums.service.usg.security.authentication.FirstAuthUserAuthority;
import de.zalrono.ums.service.usg.security.authentication.ThinClientAuthority;
import de.zalrono.ums.service.usg.security.properties.USGProperties;
import de.zalrono.ums.service.usg.security.repository.UserCacheRepository;
import de.zalrono.ums.service.usg.security.service.UserAdminService;
import de.zalrono.ums.service.usg.security.utils.AsyncFirstAuthAnswer;
import de.zalrono.ums.service.usg.usginterface.authentication.UserCredentials;
import de.zalrono.ums.service.usg.usginterface.authentication.UserCredentialsClient;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.FirstAuthDeviceType;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.FirstAuthRequestDto;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.FirstAuthResponseDto;
import de.zalrono.ums.service.usg.usginterface.messages.BsonMessage;
import de.zalrono.ums.service.usg.usginterface.messages.MessageProtocolVersion;
import de.zalrono.ums.service.usg.usginterface.messages.MessageSubType;
import de.zalrono.ums.service.usg.usginterface.messages.UsgStompHeaders;
import de.zalrono.ums.service.usg.usginterface.service.GatewayService;
import de.zalrono.ums.service.usg.usginterface.service.OneTimePasswordService;
import de.zalrono.ums.service.usg.usginterface.utils.JsonUtils;

import java.io.IOException;
import java.security.Principal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;

/**
 * Service to deal with the one time password provided by the ums.
 */
@Service
public class OneTimePasswordServiceImpl implements OneTimePasswordService {

  private static final Logger LOGGER = LoggerFactory.getLogger(OneTimePasswordServiceImpl.class);

  private UserAdminService userAdminService;
  private UserCacheRepository userCacheRepository;
  private USGProperties usgProperties;

  /**
   * Pending first-auth requests, keyed by one-time password. Filled before the request is sent and
   * emptied by the response handler, or when the wait ends.
   */
  private Map<String, AsyncFirstAuthAnswer> asyncFirstAuthAnswers;

  /**
   * The single constructor is used by Spring for injection. The pending map starts empty.
   */
  public OneTimePasswordServiceImpl(UserAdminService userAdminService, UserCacheRepository userCacheRepository,
      USGProperties usgProperties) {
    this.userAdminService = userAdminService;
    this.userCacheRepository = userCacheRepository;
    this.usgProperties = usgProperties;
    this.asyncFirstAuthAnswers = new ConcurrentHashMap<>();

  }

  @Override
  public UserCredentials consumeOneTimePasswordClient(GatewayService gatewayService, String oneTimePassword,
      String providedDeviceId, Principal principal, FirstAuthDeviceType deviceType) {
    FirstAuthRequestDto dto = new FirstAuthRequestDto(oneTimePassword, providedDeviceId, deviceType);
    try {
      // Holds the instance lock through the whole wait, so concurrent thin-client first-auth
      // requests run one at a time.
      synchronized (this) {
        LOGGER.debug("Created 'FirstAuthRequestDto' to send to UMS with deviceId: '{}'", dto.getDeviceId());

        AsyncFirstAuthAnswer asyncFirstAuthAnswer = new AsyncFirstAuthAnswer(10000);

        // Registered before sending, so an answer that arrives at once still finds its waiter. The
        // same password again would replace the earlier entry.
        asyncFirstAuthAnswers.put(oneTimePassword, asyncFirstAuthAnswer);

        UsgStompHeaders usgStompHeaders = new UsgStompHeaders("usg-user", "ums", MessageSubType.FIRST_AUTH,
            MessageProtocolVersion.VERSION_2, usgProperties.getUsgId());
        BsonMessage message = new BsonMessage(JsonUtils.objectToJsonString(dto));

        // Recipient "ums" is resolved by sendMessageToUms to a UMS with that name or any connected
        // UMS. If none is connected, nothing fills the waiter.
        gatewayService.sendMessageToUms(usgStompHeaders, JsonUtils.objectToByteArray(message), principal);

        // Blocks until the response method sets credentials or the wait ends.
        boolean success = asyncFirstAuthAnswer.waitForCredentials();
        // No answer is awaited any more, also after a timeout
        asyncFirstAuthAnswers.remove(oneTimePassword);
        // On failure it falls through to return null.
        if (success) {
          UserCredentials userCredentials = asyncFirstAuthAnswer.getCredentials();

          LOGGER.debug("Received 'UserCredentialsThinClient' from UMS with userName: '{}'.",
              userCredentials.getUsername());

          //everything worked fine
          Set<GrantedAuthority> grantedAuthorities = new HashSet<>();
          // The cached user gets thin-client and confirmed authorities, and the returned password
          // is stored as plain text in the user cache.
          grantedAuthorities.add(new ThinClientAuthority());
          grantedAuthorities.add(new ConfirmedUserAuthority());
          userCacheRepository.addUserWithPlainPassword(grantedAuthorities, userCredentials.getUsername(),
              userCredentials.getPassword());
          return userCredentials;
        } else {
          LOGGER.error("Failed to receive 'UserCredentialsThinClient' from UMS.");
        }
      }
    } catch (IOException e) {
      // The IOException path also drops the waiter, since the removal inside the block may not
      // have run.
      asyncFirstAuthAnswers.remove(oneTimePassword);
      LOGGER.error("IO Exception");
      LOGGER.error(e.getLocalizedMessage());
    }
    // Null means the UMS gave no answer or the request could not be serialized.
    return null;
  }

  @Override
  public String consumeOneTimePassword(String oneTimePassword, String providedUmsUserName) {
    // Stays null when no user exists for the one-time password, so nothing is changed.
    String result = null;
    //load the OTP user
    UserDetails userDetails = userAdminService.loadUserByUsername(oneTimePassword);
    //check if the OTP user exists
    if (userDetails != null) {
      //remove FirstAuthUserAuthority (OTP should be used only once)
      userCacheRepository.removeAuthorityFromUser(userDetails, FirstAuthUserAuthority.class);
      //set user nonexpired = false
      userCacheRepository.setUserNonExpired(userDetails, false);
      //add the user with the user name provided by the ums
      result = userAdminService.addUmsUser(providedUmsUserName);
    }
    return result;
  }

  @Override
  public boolean consumeOneTimePasswordResponseClient(FirstAuthResponseDto dto) {
    try {
      String oneTimePassword = dto.getOneTimePassword();
      // An unknown password, or one whose waiter was already removed after an answer or the end of
      // the wait, gives false.
      AsyncFirstAuthAnswer answer = asyncFirstAuthAnswers.get(oneTimePassword);
      if (answer == null) {
        return false;
      }
      UserCredentials newCredentials = new UserCredentialsClient(dto);
      // Credentials are set before removal, which wakes the waiting requester. Its own removal
      // afterwards does nothing.
      answer.setCredentials(newCredentials);

      asyncFirstAuthAnswers.remove(oneTimePassword);

      return true;
    } catch (Exception e) {
      // Any failure, for example while building the credentials, is logged and gives false. The
      // waiter stays until the requester's wait ends.
      LOGGER.error(e.getLocalizedMessage());
    }
    return false;
  }

}

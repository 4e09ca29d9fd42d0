/*
 * Routes STOMP messages between thin clients and UMS connections through Spring's
 * SimpMessagingTemplate, delivering each one to the recipient user's notification queue. A
 * thin-client send first checks that the recipient is among the connected thin-client user names.
 * If it is not, the original command payload is parsed and a COMMAND_ICG_CANCELED callback goes
 * back to the message's origin through the UMS path. A UMS send resolves a connected UMS
 * principal, preferring one named by the recipient header, and rewrites that header. When no UMS
 * is connected, it answers the origin with an ERROR message unless the message came from the
 * status endpoint. Both paths deliver through sendMessageToAuthority, which sends only when the
 * connection service says the recipient holds the required authority class.
 */
package de.zalrono.ums.service.usg.usginterface.service.impl;

import de.zalrono.ums.service.usg.security.authentication.ThinClientAuthority;
import de.zalrono.ums.service.usg.security.authentication.USGPrincipal;
import de.zalrono.ums.service.usg.security.authentication.UmsAuthority;
import de.zalrono.ums.service.usg.security.properties.USGProperties;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.CommandDto;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.CommandIcgCanceledDto;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.ErrorDto;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.USGStats;
import de.zalrono.ums.service.usg.usginterface.messages.BsonMessage;
import de.zalrono.ums.service.usg.usginterface.messages.MessageProtocolVersion;
import de.zalrono.ums.service.usg.usginterface.messages.MessageSubType;
import de.zalrono.ums.service.usg.usginterface.messages.UsgStompHeaders;
import de.zalrono.ums.service.usg.usginterface.service.ConnectionService;
import de.zalrono.ums.service.usg.usginterface.service.GatewayService;
import de.zalrono.ums.service.usg.usginterface.service.data.ICGCommandData;
import de.zalrono.ums.service.usg.usginterface.utils.JsonUtils;
import de.zalrono.ums.service.usg.usginterface.utils.LoggingUtils;

import java.security.Principal;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;

/**
 * Implementation of {@link GatewayService} that uses {@link SimpMessagingTemplate} to send received messages to a
 * specific user.
 */
@Service
public class GatewayServiceImpl implements GatewayService {

  private static final Logger LOGGER = LoggerFactory.getLogger(GatewayServiceImpl.class);
  /**
   * User-relative destination: convertAndSendToUser prefixes it with Spring's user destination
   * prefix and the recipient name, so only that user's sessions receive it.
   */
  private static final String USER_SPECIFIC_SEND_URL = "/queue/notifications";
  private SimpMessagingTemplate msgTemplate;
  private USGProperties usgProperties;
  private ConnectionService connectionService;
  private USGPrincipal usgPrincipal;
  private USGStats usgStats;
  /**
   * Used both as the cancel reason inside the ICGCommandData JSON and as the plain response text
   * of the cancel callback.
   */
  public static final String CONST_CLIENT_NOT_CONNECTED = "Client not connected";

  /**
   * Constructor for injection of {@link SimpMessagingTemplate}.
   *
   * @param msgTemplate The message template to be used by this service to send the message from one websocket client to
   * another.
   */
  @Autowired
  public GatewayServiceImpl(ConnectionService connectionService, SimpMessagingTemplate msgTemplate, USGProperties usgProperties,
                            USGPrincipal usgPrincipal, USGStats usgStats) {
    this.connectionService = connectionService;
    this.msgTemplate = msgTemplate;
    this.usgProperties = usgProperties;
    this.usgPrincipal = usgPrincipal;
    this.usgStats = usgStats;
  }

  /**
   * The headers object is flattened into a map and sent as native message headers. The
   * completed-message counter is raised only after the send call returns, so a send that throws is
   * not counted.
   */
  private void sendMessageToUser(UsgStompHeaders usgStompHeaders, byte[] payload) {
    msgTemplate
        .convertAndSendToUser(usgStompHeaders.getRecipient(), USER_SPECIFIC_SEND_URL, payload, usgStompHeaders.mapToMap());
    usgStats.increaseCompletedMessages();
    LOGGER.debug("SendMessageToUser from origin: '{}' to recipient: '{}'", usgStompHeaders.getOrigin(),
        usgStompHeaders.getRecipient());
    LoggingUtils.logMessage(LOGGER, usgStompHeaders, payload);
  }

  /**
   * Reads the recipient from the headers, so callers must set it first; sendMessageToUms rewrites
   * it before calling here. If the recipient lacks the authority, nothing is sent: an error is
   * logged and the connection service logs that user's status together with the principal.
   */
  private <T extends GrantedAuthority> void sendMessageToAuthority(UsgStompHeaders usgStompHeaders, byte[] payload, Principal principal, Class<T> authorityClass) {
    String recipient = usgStompHeaders.getRecipient();
    boolean isRecipientOfAuthority = connectionService.isUserOfAuthority(recipient, authorityClass);
    if (isRecipientOfAuthority) {
      sendMessageToUser(usgStompHeaders, payload);
    } else {
      LOGGER.error("Failed to send message to user: '{}', because he is missing the authority: '{}'.", recipient, authorityClass.getSimpleName());
      connectionService.logUserStatus(recipient, principal);
    }
  }

  private void sendClientNotConnectedToUMS(byte[] payload, UsgStompHeaders usgStompHeaders) {
    // send Gateway callback to UMS to show Error
    try {
      // The payload must be a BSON message whose embedded JSON deserializes to CommandDto. Any
      // failure in parsing, building or sending is caught below and only logged, so the caller
      // never sees it.
      BsonMessage bm = JsonUtils.bsonMessageFromByteArray(payload);
      CommandDto commandDto = JsonUtils.jsonStringToObject(bm.getDtoInJsonFormat(), CommandDto.class);

      // Create Canceled with reason "Client not connected"
      CommandIcgCanceledDto commandIcgCancelDto = new CommandIcgCanceledDto(commandDto.getCommandId(), commandDto.getCommandName());
      commandIcgCancelDto.setJsonData(JsonUtils.objectToJsonString(new ICGCommandData(CONST_CLIENT_NOT_CONNECTED)));
      commandIcgCancelDto.setResponse(CONST_CLIENT_NOT_CONNECTED);

      // Create ByteArray with Callback Icg Canceled
      BsonMessage callbackMessage = new BsonMessage(JsonUtils.objectToJsonString(commandIcgCancelDto));

      // The callback is addressed to the origin of the rejected command, so the UMS that issued it
      // learns of the cancel. It is sent as "usg-user" with protocol version 2.
      UsgStompHeaders callbackUsgHeaders = new UsgStompHeaders("usg-user", usgStompHeaders.getOrigin(),
          MessageSubType.COMMAND_ICG_CANCELED, MessageProtocolVersion.VERSION_2, usgProperties.getUsgId());

      // Send Canceled with reason "Client not connected" to UMS
      LOGGER.debug("Send Client not connected status to UMS");
      // Goes through the normal UMS path with the gateway's own principal. The origin name is used
      // to look up a UMS, and any connected UMS is used when none has that name.
      this.sendMessageToUms(callbackUsgHeaders, JsonUtils.byteArrayFromBsonMessage(callbackMessage), usgPrincipal);

    } catch (Exception e) {
      LOGGER.error(e.getLocalizedMessage(), e);
    }
  }

  /**
   * Sends the received message to a specific user. Ensures that the sent message can only be read by that specific
   * user.
   *
   * @param usgStompHeaders the received Stomp (User) headers
   * @param payload the payload message
   */
  @Override
  public void sendMessageToThinClient(UsgStompHeaders usgStompHeaders, byte[] payload, Principal principal) {
    // Only presence by name is checked here. A recipient that is connected but lacks
    // ThinClientAuthority reaches sendMessageToAuthority and is only logged, with no cancel
    // callback.
    Set<String> allConnectedThinClientUserNames = connectionService.getAllConnectedThinClientUserNames();
    boolean recipientIsConnected = allConnectedThinClientUserNames.contains(usgStompHeaders.getRecipient());
    if (recipientIsConnected) {
      sendMessageToAuthority(usgStompHeaders, payload, principal, ThinClientAuthority.class);
    } else {
      sendClientNotConnectedToUMS(payload, usgStompHeaders);
    }
  }

  private UserDetails getRecipientBasedUmsPrincipal(String recipient) {
    // Fallback fetched up front: some connected UMS principal, possibly null when none is
    // connected. It is used when the recipient is null or empty, or when no connected UMS has that
    // name.
    UserDetails result = connectionService.getOneConnectedUMSPrincipal();
    if (recipient != null && !recipient.isEmpty()) {
      Optional<UserDetails> recipientBasedUserDetailsOptional = connectionService.getConnectedUmsPrincipal(recipient);
      if (recipientBasedUserDetailsOptional.isPresent()) {
        result = recipientBasedUserDetailsOptional.get();
      }
    }
    return result;
  }

  @Override
  public void sendMessageToUms(UsgStompHeaders usgStompHeaders, byte[] payload, Principal principal) {
    UserDetails umsPrincipal = getRecipientBasedUmsPrincipal(usgStompHeaders.getRecipient());
    if (umsPrincipal != null) {
      // This changes the caller's headers object, so after this call the headers carry the
      // resolved UMS user name as recipient.
      usgStompHeaders.setRecipient(umsPrincipal.getUsername());
      sendMessageToAuthority(usgStompHeaders, payload, principal, UmsAuthority.class);
    } else {
      String errorMessage = "Failed to send message to UMS, no UMS connected to gateway.";
      // The message is dropped; the sender is told with an error message.
      LOGGER.error(errorMessage);
      sendErrorInformationToThinClientIfUmsNotConnected(usgStompHeaders, errorMessage);
    }
  }

  /**
   * Status-endpoint messages get no error reply. For other messages an ERROR DTO is sent back to
   * the original sender, carrying the message, the current time in milliseconds as text, and the
   * gateway id.
   */
  private void sendErrorInformationToThinClientIfUmsNotConnected(UsgStompHeaders usgStompHeaders, String errorMessage) {
    if (!MessageSubType.STATUS.getEndpoint().equals(usgStompHeaders.getEndpoint())) {
      try {
        String origin = "usg-user";
        String recipient = usgStompHeaders.getOrigin();
        MessageSubType errorSubType = MessageSubType.ERROR;
        MessageProtocolVersion version = MessageProtocolVersion.VERSION_2;
        UsgStompHeaders headers = new UsgStompHeaders(origin, recipient, errorSubType, version, usgProperties.getUsgId());
        ErrorDto errorDto = new ErrorDto(errorMessage, null, String.valueOf(System.currentTimeMillis()), usgProperties.getUsgId());
        String dtoInJsonFormat = JsonUtils.objectToJsonString(errorDto);
        BsonMessage bsonMessage = new BsonMessage(dtoInJsonFormat);
        byte[] errorMessageBytes = JsonUtils.byteArrayFromBsonMessage(bsonMessage);
        // The reply is delivered only if the original sender holds ThinClientAuthority. Otherwise
        // sendMessageToAuthority just logs, and any exception here is logged and swallowed.
        sendMessageToAuthority(headers, errorMessageBytes, usgPrincipal, ThinClientAuthority.class);
      } catch (Exception e) {
        LOGGER.error("Failed to send error information with exception: ", e);
      }
    }
  }

}

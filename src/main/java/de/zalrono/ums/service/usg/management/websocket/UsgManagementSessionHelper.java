package de.zalrono.ums.service.usg.management.websocket;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.zalrono.libs.icg.data.constants.UsgManagementCommandStatus;
import de.zalrono.libs.icg.data.dto.UmsVersionDto;
import de.zalrono.libs.icg.data.dto.UsgManagementCommandDto;
import de.zalrono.libs.icg.data.websocket.UsgManagementCommandMapper;
import de.zalrono.libs.icg.data.websocket.UsgManagementSocketMessageCollector;
import de.zalrono.libs.icg.data.websocket.UsgManagementSocketProtocol;
import de.zalrono.ums.service.deviceconnector.dispatcher.exception.ManagementClientConnectionException;
import de.zalrono.ums.service.usg.management.service.IManagementConnectionService;
import de.zalrono.ums.service.usg.management.service.IUsgLocalStoreService;
import de.zalrono.ums.service.usg.usginterface.IDeviceRemoveService;
import de.zalrono.ums.unifiedprotocol.data.utils.PayloadJsonParserException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.ReentrantLock;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * Helper class to handle management commands over websocket.<br>
 * <br>
 * Main actions are<br>
 * <br>
 * - registering and removing websocket sessions ({@link #registerSession registerSession(...)},
 * {@link #removeSession(WebSocketSession) removeSession(...)})<br>
 * <br>
 * - handling incoming management command messages ({@link #handleManagementCommand(WebSocketSession, BinaryMessage)}<br>
 * <br>
 * - send messages to connected device dispatcher ({@link #sendManagementCommand(UsgManagementCommandDto)})
 */
@Component
public class UsgManagementSessionHelper {

  private static final Logger log = LoggerFactory.getLogger(UsgManagementSessionHelper.class);

  private final ObjectMapper mapper;
  private final IManagementConnectionService managementConnectionService;
  /** Stores each management session and it's specific message collector. */
  private final Map<WebSocketSession, UsgManagementSocketMessageCollector> sessionHasCollectorMap = new ConcurrentHashMap<>();
  /** Map to store "pending" management command responses while waiting. */
  private final Map<String, PendingResponse> pendingResponseMap = Collections.synchronizedMap(new HashMap<>());
  private final IDeviceRemoveService deviceRemoveService;
  private final IUsgLocalStoreService usgLocalStoreService;
  /**
   * Delay in seconds before all devices are disconnected once the last management session is gone.
   * Defaults to 60.
   */
  @Value("${usg.module.management.device-disconnect-delay-after-ums-disconnect:60}")
  private int deviceCloseSessionDelay;

  /**
   * Null means no disconnect is scheduled. Always read and written under timerLock.
   */
  private Timer timer = null;

  private final ReentrantLock timerLock = new ReentrantLock();

  @Autowired
  public UsgManagementSessionHelper(final ObjectMapper mapper, final IManagementConnectionService managementConnectionService,
      final IDeviceRemoveService deviceRemoveService, final IUsgLocalStoreService usgLocalStoreService) {
    this.mapper = mapper;
    this.managementConnectionService = managementConnectionService;
    this.deviceRemoveService = deviceRemoveService;
    this.usgLocalStoreService = usgLocalStoreService;
  }

  /**
   * Create new websocket session entry in map with new separate management command collector.
   *
   * @param session
   *          The new management command websocket session
   */
  public void registerSession(final WebSocketSession session) {
    this.sessionHasCollectorMap.put(session, new UsgManagementSocketMessageCollector(this.mapper));
    final Principal principal = session.getPrincipal();
    if (principal != null) {
      this.managementConnectionService.addOs12(principal.getName());
    }
    try {
      // A session arriving within the delay drops the pending disconnect of all devices. Setting
      // the timer to null lets the next removal of the last session schedule a fresh one.
      timerLock.lock();
      if (timer != null) {
        timer.cancel();
        timer.purge();
        timer = null;
      }
    } finally {
      timerLock.unlock();
    }
  }

  /**
   * Remove closed webSocket {@link WebSocketSession} from map and complete every corresponding pending response exceptionally
   * (the cut off websocket session is no longer able to deliver a response anyway). If no session is left, a timer is started
   * that disconnects all devices after the configured delay.
   *
   * @param session
   *          The management command websocket session to remove
   */
  public void removeSession(final WebSocketSession session) {
    this.sessionHasCollectorMap.remove(session);
    final Principal principal = session.getPrincipal();
    if (principal != null) {
      this.managementConnectionService.removeOs12(principal.getName());
    }
    // Holds the synchronized map's own monitor for the whole scan. The ids are collected first and
    // removed after forEach, because removing inside the lambda would modify the HashMap while it
    // is being iterated.
    synchronized (this.pendingResponseMap) {
      final Set<String> responsesToRemove = new HashSet<>();
      this.pendingResponseMap.forEach((id, response) -> {
        if (response.getSession().equals(session)) {
          responsesToRemove.add(id);
          // Completing exceptionally wakes the blocked waiter, which then throws
          // ManagementCommandExecutionException.
          response.cancelResponse();
        }
      });
      responsesToRemove.forEach(pendingResponseMap::remove);
    }

    try {
      timerLock.lock();
      // Schedules only when the last session is gone and no timer is pending, so repeated removals
      // never stack several disconnect tasks.
      if (this.sessionHasCollectorMap.keySet().isEmpty() && (timer == null)) {
        timer = new Timer();
        // The delay is configured in seconds and widened to long before scaling, so the default 60
        // becomes 60000 ms without int overflow.
        timer.schedule(new CloseDeviceSessionTimerTask(), deviceCloseSessionDelay * 1000L);
      }
    } finally {
      timerLock.unlock();
    }
  }

  /**
   * Sends a managementCommand to the device dispatcher. Answer will arrive separately via websocket!
   *
   * @param managementCommandDto
   *          The management command to send
   */
  public void sendManagementCommand(final UsgManagementCommandDto managementCommandDto) {
    final Optional<byte[]> byteMessageOpt = createByteMessage(managementCommandDto);
    try {
      // Nothing is sent if conversion failed. A missing session only produces a warning, and the
      // caller is not told.
      byteMessageOpt.ifPresent(msg -> sendManagementCommand(msg, findManagementSession()));
    } catch (final ManagementClientConnectionException e) {
      log.warn("No management websocket session found when trying to send \"{}\"!", managementCommandDto.getCommand());
    }
  }

  /**
   * Sends a managementCommand to the device dispatcher and waits for the response.
   *
   * @param session
   *          The websocket session to send the command
   * @param managementCommandDto
   *          The management command to send
   * @throws ManagementCommandExecutionException
   *           If the response could not be retrieved (e.g. the session was closed) or if a (protocol V2) response has an error
   *           status
   * @return response byte array, will be null if the command could not be converted, waiting was interrupted or the response
   *         has no payload
   */
  public byte[] sendManagementCommandAndWaitForResponse(final WebSocketSession session, final UsgManagementCommandDto managementCommandDto)
      throws ManagementCommandExecutionException {
    byte[] responsePayload = null;
    final Optional<byte[]> byteMessageOpt = createByteMessage(managementCommandDto);
    if (byteMessageOpt.isPresent()) {
      UsgManagementCommandDto responseDto = null;
      final PendingResponse pendingResponse = new PendingResponse(session);
      // Registered before sending so that a response arriving at once already finds its entry by
      // id.
      this.pendingResponseMap.put(managementCommandDto.getId(), pendingResponse);
      // A session removed before the entry was registered, or a send that failed, brings no
      // response: the wait ends at once.
      if (!this.sessionHasCollectorMap.containsKey(session) || !this.sendManagementCommand(byteMessageOpt.get(), session)) {
        this.pendingResponseMap.remove(managementCommandDto.getId());
        pendingResponse.cancelResponse();
      }
      try {
        // Blocks with no timeout. It is released by a matching response, by removal of this
        // session or by a failed send.
        responseDto = pendingResponse.waitForResponse();
        responsePayload = responseDto.getPayload();
      } catch (final InterruptedException e) {
        // Restores the interrupt flag. The response stays null, so null is returned and
        // verification does nothing.
        Thread.currentThread().interrupt();
        log.error("Error while waiting for management command response! (management command: {}, id: {})", managementCommandDto.getCommand(),
            managementCommandDto.getId(), e);
      } catch (final ExecutionException e) {
        throw new ManagementCommandExecutionException(e.getLocalizedMessage(), e);
      }
      // Skipped when ExecutionException is thrown; in that case removeSession or the failed send
      // has already dropped the entry.
      this.pendingResponseMap.remove(managementCommandDto.getId());
      verifyResponse(session, responseDto);
    }

    return responsePayload;
  }

  /**
   * Verify management command response, only done when (at least) protocol V2 was used. For V1 nothing is done.
   *
   * @param session
   *          The session the protocol was negotiated on
   * @param responseDto
   *          The management command response
   * @throws ManagementCommandExecutionException
   *           In case of protocol V2 and response has an non-successful status
   */
  private void verifyResponse(final WebSocketSession session, final UsgManagementCommandDto responseDto) throws ManagementCommandExecutionException {
    // V1 responses carry no status that is checked, so any V1 response counts as successful.
    if (!UsgManagementSocketProtocol.isProtocolV2(session.getAcceptedProtocol())) {
      return;
    }
    // A null response (after an interrupt) passes without error.
    if ((responseDto != null) && !UsgManagementCommandStatus.SUCCESS.equals(responseDto.getStatus())) {
      throw new ManagementCommandExecutionException(responseDto.getStatusMessage());
    }
  }

  /**
   * Message handler for incoming management commands. When finished, the assembled management command is processed in a
   * suitable way.
   *
   * @param session
   *          The full WebSocketSession.
   * @param message
   *          The Binary WebSocketMessage to handle.
   */
  public void handleManagementCommand(final WebSocketSession session, final BinaryMessage message) {
    // Relies on registerSession having stored a collector for this session.
    final UsgManagementSocketMessageCollector collector = this.sessionHasCollectorMap.get(session);
    try {
      // Fragments are accumulated per session. A command is only produced once the final fragment
      // has arrived.
      final Optional<UsgManagementCommandDto> managementCommandDtoOpt = collector.collectAndProcess(message.getPayload(), message.isLast());

      if (message.isLast() && managementCommandDtoOpt.isPresent()) {
        final UsgManagementCommandDto managementCommandDto = managementCommandDtoOpt.get();
        // SENDUMSVERSION is pushed by the dispatcher unasked. Every other known command is treated
        // as the response to a pending request with the same id.
        switch (managementCommandDto.getCommand()) {
          case SENDUMSVERSION:
            handleSendUmsVersionCommand(managementCommandDto);
            break;
          case UNKNOWN:
            log.warn("Got unknown management command (management command: {}, id: {})", managementCommandDto.getCommand(), managementCommandDto.getId());
            break;
          default:
            handleCommandResponse(managementCommandDto);
            break;
        }
      } else if (message.isLast()) {
        log.error("Last message arrived but management command is incomplete!");
      }
      /* else, command was not complete so continue waiting */
    } catch (final IOException e) {
      log.error("Error while processing management command response!", e);
    }
  }

  /**
   * Handle management command response. Will store the processing result into the related {@link PendingResponse} and therefore
   * unblock the {@link #sendManagementCommandAndWaitForResponse(WebSocketSession, UsgManagementCommandDto)} method.
   *
   * @param commandResponseDto
   *          Response from device dispatcher for a management command
   */
  private void handleCommandResponse(final UsgManagementCommandDto commandResponseDto) {
    // A response whose id has no pending entry, for example because its session was already
    // removed, is logged and dropped.
    final PendingResponse pendingResponse = this.pendingResponseMap.get(commandResponseDto.getId());
    if (pendingResponse != null) {
      pendingResponse.submitResponse(commandResponseDto);
    } else {
      log.error("Got unexpected management command response"
          + ", maybe a timeout occured while waiting for it (management command: {}, id: {})", commandResponseDto.getCommand(), commandResponseDto.getId());
    }
  }

  private void handleSendUmsVersionCommand(final UsgManagementCommandDto managementCommandDto) {
    final UmsVersionDto umsVersionDto = managementCommandDto.getJsonPayloadAsObject(UmsVersionDto.class);
    log.debug("Got management command {} with ums version {}", managementCommandDto.getCommand(), umsVersionDto.getUmsversion());
    final String usgStorageFilePath = this.usgLocalStoreService.getUmsVersionFilePath();
    // The version file is written only when a storage path exists and the reported version is
    // non-empty. Otherwise the command has no effect.
    if ((usgStorageFilePath != null) && (umsVersionDto.getUmsversion() != null) && !umsVersionDto.getUmsversion().isEmpty()) {
      this.usgLocalStoreService.createOrWriteUmsVersionFile(usgStorageFilePath, umsVersionDto.getUmsversion());
    }
  }

  /**
   * Find a management command websocket session for sending/receiving.
   *
   * @return
   *         A websocket WebSocketSession
   */
  public synchronized WebSocketSession findManagementSession() {
    // Picks the first key of the map, so with several sessions the choice is arbitrary. Throws
    // ManagementClientConnectionException when none is registered.
    return this.sessionHasCollectorMap.keySet().stream().findFirst()
        .orElseThrow(ManagementClientConnectionException::new);
  }

  public boolean isManagementWebsocketAvailable() {
    return !this.sessionHasCollectorMap.isEmpty();
  }

  /**
   * Create JSON byte message from {@link de.zalrono.libs.icg.data.dto.UsgManagementCommandDto UsgManagementCommandDto}.
   *
   * @param managementCommandDto
   *          Object to parse into JSON.
   * @return The resulting management command JSON as byte array wrapped in optional.
   */
  private Optional<byte[]> createByteMessage(final UsgManagementCommandDto managementCommandDto) {
    byte[] byteMessage = null;
    try {
      byteMessage = UsgManagementCommandMapper.dtoToByteMessage(managementCommandDto);
    } catch (final PayloadJsonParserException e) {
      log.error("Could not convert management command to JSON byte array!", e);
    }
    return Optional.ofNullable(byteMessage);
  }

  /**
   * Sends a management command byte message over the given websocket session, if it is open.
   * Returns whether it was sent.
   *
   * @param byteMessage
   *          The management command as byte array
   * @param session
   *          The websocket session to send the command
   */
  private synchronized boolean sendManagementCommand(final byte[] byteMessage, final WebSocketSession session) {
    try {
      if ((session != null) && session.isOpen()) {
        session.sendMessage(new BinaryMessage(byteMessage));
        return true;
      } else {
        log.error("Could not send management command, websocket session was closed!");
      }
    } catch (final IOException e) {
      log.error("Could not send management command to device dispatcher!", e);
    }
    return false;
  }

  @Data
  @RequiredArgsConstructor
  private static class PendingResponse {
    private final WebSocketSession session;
    /**
     * A CompletableFuture completes only once, so a late response after a cancellation, or a
     * second response with the same id, is ignored.
     */
    private final CompletableFuture<UsgManagementCommandDto> responseFuture = new CompletableFuture<>();

    public void submitResponse(final UsgManagementCommandDto responseDto) {
      this.responseFuture.complete(responseDto);
    }

    public UsgManagementCommandDto waitForResponse() throws ExecutionException, InterruptedException {
      return this.responseFuture.get();
    }

    public void cancelResponse() {
      this.responseFuture
          .completeExceptionally(new RuntimeException("Websocket session was closed, before management command response could be retrieved!"));
    }
  }

  public class CloseDeviceSessionTimerTask extends TimerTask {

    public CloseDeviceSessionTimerTask() {
    }

    @Override
    public void run() {
      // Disconnects only if still no session is registered when the delay expires.
      if (UsgManagementSessionHelper.this.sessionHasCollectorMap.keySet().isEmpty()) {
        // Without a remove service the timer is still reset, but no devices are disconnected.
        if (UsgManagementSessionHelper.this.deviceRemoveService != null) {
          UsgManagementSessionHelper.this.deviceRemoveService.disconnectAllDevices();
        }
        try {
          timerLock.lock();
          // Ends the fired timer's thread and clears it so that a later removal of the last session
          // can schedule a new disconnect.
          if (timer != null) {
            timer.cancel();
          }
          timer = null;
        } finally {
          timerLock.unlock();
        }
      }
    }
  }
}

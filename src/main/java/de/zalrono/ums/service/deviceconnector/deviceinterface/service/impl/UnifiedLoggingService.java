/*
 * Records a unified-logging message for each device command and sends the collected messages in
 * batches on a schedule. logDeviceCommand adds messages to a concurrent queue when logging is
 * enabled and the configured capacity has not been reached. The scheduled sender first drops
 * expired messages, then sends a snapshot of the queue, and removes those messages only after the
 * client call returns. A send that fails therefore leaves its messages queued until a later run
 * succeeds or they expire. A fair lock keeps sender runs from overlapping.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.service.impl;

import de.zalrono.ums.service.deviceconnector.deviceinterface.config.ServiceBaseConfig;
import de.zalrono.ums.service.deviceconnector.deviceinterface.config.UnifiedLoggingProperties;
import de.zalrono.ums.service.deviceconnector.deviceinterface.service.IUnifiedLoggingService;
import de.zalrono.ums.service.deviceconnector.dispatcher.client.IDispatcherManagementClient;
import de.zalrono.unifiedlogging.api.common.LogMessageAffectedObjectType;
import de.zalrono.unifiedlogging.api.common.LogMessageCategory;
import de.zalrono.unifiedlogging.api.common.LogMessageOrigin;
import de.zalrono.unifiedlogging.api.common.LogMessageSeverity;
import de.zalrono.unifiedlogging.api.dto.CreateLogMessageDto;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.client.UnknownContentTypeException;

/**
 * Implementation of {@link IUnifiedLoggingService}.
 */
@Slf4j
@Service
public class UnifiedLoggingService implements IUnifiedLoggingService {

  /**
   * The first %s is the command and the second is the unit ID, e.g. "Command reboot received from
   * device U1".
   */
  private static final String LOG_MESSAGE_PATTERN = "Command %s received from device %s";
  private final Queue<CreateLogMessageDto> logMessages;
  private final UnifiedLoggingProperties loggingProperties;
  private final ServiceBaseConfig serviceBaseConfig;
  private final IDispatcherManagementClient managementClient;


  /**
   * Seconds the sender waits for the lock before giving up on this run.
   */
  private static final int LOCK_TIMEOUT = 60;
  /**
   * A fair lock hands the lock to waiting threads in the order they arrived.
   */
  private final ReentrantLock lockSendLogMessages = new ReentrantLock(true);

  public UnifiedLoggingService(
      UnifiedLoggingProperties loggingProperties,
      ServiceBaseConfig serviceBaseConfig,
      IDispatcherManagementClient managementClient) {
    this.loggingProperties = loggingProperties;
    this.serviceBaseConfig = serviceBaseConfig;
    this.managementClient = managementClient;
    this.logMessages = new ConcurrentLinkedQueue<>();
  }

  @Override
  public void logDeviceCommand(String unitId, String command) {
    if (!loggingProperties.isEnabled()) {
      log.trace("Unified logging is disabled in device interface, no log message will be created.");
      return;
    }
    // When the queue is full, new messages are dropped without error. For example, with a capacity
    // of 1000 and 1000 queued, the call just returns.
    if (this.logMessages.size() >= loggingProperties.getLogMessageMaxQueueCapacity()) {
      log.trace("Log message max queue capacity of {} reached, no further log messages are accepted.",
          loggingProperties.getLogMessageMaxQueueCapacity());
      return;
    }
    // The unit ID serves as both the affected object's ID and its name, and the connector process
    // ID identifies the sender.
    var logMessageDto = CreateLogMessageDto
        .builder().logTime(LocalDateTime.now()).severity(LogMessageSeverity.INFO).category(
            LogMessageCategory.DEVICE_COMMAND).action(command).affectedObjectId(unitId).affectedObjectType(
                LogMessageAffectedObjectType.DEVICE).affectedObjectName(unitId).message(
                    String.format(LOG_MESSAGE_PATTERN, command, unitId)).origin(LogMessageOrigin.DEVICE).processIdentifier(
                        serviceBaseConfig.getConnectorProcessId()).build();
    this.logMessages.add(logMessageDto);
    log.trace("Created log message for command {} from unit id {}, queue size is now {}", command, unitId, logMessages.size());
  }

  @Override
  @Scheduled(
             initialDelayString = "${igel.unifiedlogging.logmessage-send-interval:30}",
             fixedDelayString = "${igel.unifiedlogging.logmessage-send-interval:30}",
             timeUnit = TimeUnit.SECONDS)
  public void sendLogMessagesToUnifiedLogging() {
    List<CreateLogMessageDto> messagesToSend = new ArrayList<>();

    if (!loggingProperties.isEnabled()) {
      log.debug("Unified logging not enabled.");
      return;
    }

    try {
      // The untimed tryLock takes a free lock at once, even on a fair lock. Otherwise the code
      // waits up to LOCK_TIMEOUT seconds, and if the lock is still held, this run sends nothing.
      if (lockSendLogMessages.tryLock() ||
          lockSendLogMessages.tryLock(LOCK_TIMEOUT, TimeUnit.SECONDS)) {
        // Remove expired entries, including those left over from a failed transmission.
        var messageCount = logMessages.size();
        // A message expires once the current time passes its log time plus the expiration minutes.
        // With 60 minutes, a message logged at 10:00 is dropped by any run after 11:00.
        logMessages.removeIf(messageDto -> LocalDateTime.now().isAfter(
            messageDto.getLogTime().plusMinutes(loggingProperties.getLogMessageExpirationTime())));

        log.trace("Removed {} expired log messages from queue", messageCount - logMessages.size());

        // This is a snapshot: messages added during the send are not in the list and stay queued
        // for the next run.
        messagesToSend.addAll(logMessages);


        if (!messagesToSend.isEmpty()) {
          // Send all entries of list
          log.trace("Send {} log message(s) to unified logging", messagesToSend.size());
          // If this call throws, the removeAll below is skipped, so the batch is retried on the
          // next run.
          managementClient.sendLogMessages(messagesToSend);



          // remove entries just sent
          logMessages.removeAll(messagesToSend);
        }
      }
    } catch (RestClientResponseException e) {
      // A bad request is logged with its full stack trace, while other HTTP errors log only the
      // message.
      if (e.getStatusCode() == HttpStatus.BAD_REQUEST) {
        log.error(
            "Sending log messages to unified logging service failed with bad request: ",
            e);
      } else {
        log.error("Sending log messages to unified logging service failed with problem: {}", e.getLocalizedMessage());
      }
    } catch (UnknownContentTypeException | ResourceAccessException e) {
      log.error("Sending log messages to unified logging service failed with exception: {}", e.getLocalizedMessage());
    } catch (InterruptedException e) {
      log.warn("Could not acquire lock to remove send log messages from queue.");
      // Restores the interrupt flag that tryLock cleared when it threw.
      Thread.currentThread().interrupt();
    } finally {
      // The lock is released only if this run acquired it. After a failed tryLock or an interrupt,
      // calling unlock would throw IllegalMonitorStateException.
      if (lockSendLogMessages.isHeldByCurrentThread()) {
        lockSendLogMessages.unlock();
      }
    }
  }

}

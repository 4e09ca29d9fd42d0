/*
 * Collects connection state changes of thin clients and sends them to the dispatcher management
 * client in batches, and also sends a periodic full list of connected units. Each update goes into
 * a concurrent map keyed by unit ID, and the first update after a flush starts a one-shot Timer
 * whose task empties the map and sends its contents. The timer field is read and written only
 * under this service's monitor, so only one batch task is pending at a time. Separately, a
 * scheduled method reports every unit with an open WebSocket as CONNECTED, without reading or
 * emptying the map. Both paths tag each state with reverse-proxy information looked up in
 * DeviceConnectedViaReverseProxyInfoCacheService.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.service.impl;

import de.zalrono.libs.icg.data.dto.ConnectionState;
import de.zalrono.libs.icg.data.dto.TCConnectionStateDto;
import de.zalrono.ums.service.deviceconnector.deviceinterface.config.ServiceBaseConfig;
import de.zalrono.ums.service.deviceconnector.deviceinterface.service.ITCConnectionStateService;
import de.zalrono.ums.service.deviceconnector.deviceinterface.util.WebSocketUtils;
import de.zalrono.ums.service.deviceconnector.dispatcher.client.IDispatcherManagementClient;
import de.zalrono.ums.unifiedprotocol.data.dto.ConnectedViaReverseProxyInfo;

import java.security.Principal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Implementation of {@link ITCConnectionStateService} interface.
 */
@Service
@EnableScheduling
public class TCConnectionStateService implements ITCConnectionStateService {

  private static final Logger log = LoggerFactory.getLogger(TCConnectionStateService.class);
  private final IDispatcherManagementClient managementClient;
  private final ServiceBaseConfig config;
  private final WebSocketUtils webSocketUtils;
  /**
   * Shared between caller threads and the timer thread. Because it is keyed by unit ID, a later
   * update for the same unit before the batch fires replaces the earlier one, so only the newest
   * state per unit is sent.
   */
  private ConcurrentMap<String, TCConnectionStateDto> connectionStatesMap;

  /**
   * Seconds from the first update until the batch is sent; it is multiplied by 1000L when
   * scheduling, so the default of 3 gives 3000 ms.
   */
  @Value("${igel.device-interface.tcconnectionstate.timer-delay:3}")
  private int connectionStateDelay;

  /**
   * Null means no batch task is pending; the task cancels and resets it so the next update
   * schedules a new one. Read and written under this service's lock.
   */
  private Timer timer = null;

  @Autowired
  public TCConnectionStateService(IDispatcherManagementClient managementClient, ServiceBaseConfig config,
      WebSocketUtils webSocketUtils) {
    this.managementClient = managementClient;
    this.config = config;
    this.webSocketUtils = webSocketUtils;
    connectionStatesMap = new ConcurrentHashMap<>();
  }

  /**
   * Adds the {@link TCConnectionStateDto} to a map. One timer is used to send all elements of the map (batch
   * processing).
   * 
   * @param connectionState the state of the TC
   */
  @Override
  public void updateConnectionState(Principal principal, ConnectionState connectionState) {
    // When the principal or its name is missing, no state is stored, but the method still reaches
    // the timer block below, so a batch task may be scheduled that finds nothing to send.
    if ((principal != null) && (principal.getName() != null)) {
      var newState = new TCConnectionStateDto();
      newState.setStateUpdateTime(LocalDateTime.now(ZoneOffset.UTC));
      newState.setCurrentState(connectionState);
      newState.setUnitId(principal.getName());
      newState.setConnectedViaReverseProxyInfo(this.getConnectedViaReverseProxyInfo(principal.getName()));
      // put replaces any state for this unit that is still waiting in the map.
      connectionStatesMap.put(newState.getUnitId(), newState);
      log.debug(
          "Update TC Connection state! UnitID: {}, State: {}, Time: {},  ConnectedViaReverseProxyInfo: {}",
          newState.getUnitId(),
          newState.getCurrentState().name(),
          newState.getStateUpdateTime(),
          newState.getConnectedViaReverseProxyInfo().name());
    } else {
      log.error("Could not update device connection state, session principal or name was null!");
    }
    // Doing the null check and the creation under one lock means concurrent updates start only one
    // pending timer. For example, with a delay of 3, updates at t=0s and t=1s both go into the
    // single batch sent at t=3s.
    synchronized (this) {
      if (this.timer == null) {
        this.timer = new Timer();
        // Each new Timer runs its own background thread, which the task ends with cancel() once it
        // fires.
        this.timer.schedule(new CommandStateTimerTask(), (connectionStateDelay) * 1000L);
      }
    }
  }

  /**
   * Get the ConnectedViaReverseProxyInfo for the given unit id from the cache.
   *
   * @param unitId unit ID of the thin client
   *
   * @return ConnectedViaReverseProxyInfo : If null was given, NOT_CONNECTED_VIA_REVERSE_PROXY is returned.
   */
  public ConnectedViaReverseProxyInfo getConnectedViaReverseProxyInfo(String unitId) {
    // Units not found in the cache, and a null unit ID, are both reported as not connected via
    // reverse proxy.
    if (unitId != null) {
      return (DeviceConnectedViaReverseProxyInfoCacheService
          .getInstance()
          .unitIdIsConnectedViaReverseProxy(unitId)) ?
              ConnectedViaReverseProxyInfo.CONNECTED_VIA_REVERSE_PROXY :
              ConnectedViaReverseProxyInfo.NOT_CONNECTED_VIA_REVERSE_PROXY;
    }
    return ConnectedViaReverseProxyInfo.NOT_CONNECTED_VIA_REVERSE_PROXY;
  }

  /**
   * Timer based mechanism to collect all connection states for all connected unit ids and send them to the domain
   * service.
   */
  @Scheduled(
             fixedDelayString = "${igel.device-interface.tcconnectionstate.update-interval:5}",
             initialDelayString = "${igel.device-interface.tcconnectionstate.update-startdelay:0}",
             timeUnit = TimeUnit.MINUTES)
  protected void sendTCConnectionStatesToDomainService() {
    // Runs every 5 minutes by default, starting right after startup, independently of the batch
    // timer.
    log.trace("Sending full device connection state list to domain service");
    var now = LocalDateTime.now(ZoneOffset.UTC);
    // Each connected unit is reported as CONNECTED, and all entries share the single timestamp
    // taken above.
    Set<String> connectedUnitIDs = webSocketUtils.getConnectedUnitIDs();
    var connectionStateList = connectedUnitIDs
        .stream()
        .map(unitID -> {
          var tcConnectionStateDto = new TCConnectionStateDto();
          tcConnectionStateDto.setCurrentState(ConnectionState.CONNECTED);
          tcConnectionStateDto.setStateUpdateTime(now);
          tcConnectionStateDto.setUnitId(unitID);
          tcConnectionStateDto.setConnectedViaReverseProxyInfo(getConnectedViaReverseProxyInfo(unitID));
          return tcConnectionStateDto;
        })
        .toList();
    // This path uses sendTCConnectionStatesWithDisconnect, while the batch path uses
    // sendTCConnectionStates. Entries in the map are left alone and are still sent by the timer
    // task.
    managementClient.sendTCConnectionStatesWithDisconnect(config.getConnectorProcessId(), connectionStateList);
    if (log.isDebugEnabled()) {
      connectionStateList.forEach(tcConnectionStateDto -> log.debug(
          "SendTCConnectionStatesToDomainService : UnitID: {}, State: {}, Time: {}, ConnectedViaReverseProxyInfo: {}",
          tcConnectionStateDto.getUnitId(),
          tcConnectionStateDto.getCurrentState(),
          tcConnectionStateDto.getStateUpdateTime(),
          tcConnectionStateDto.getConnectedViaReverseProxyInfo().name()));
    }
  }

  /**
   * One-shot task scheduled by updateConnectionState. It runs once on the timer's thread after the
   * configured delay.
   */
  public class CommandStateTimerTask extends TimerTask {

    @Override
    public void run() {
      // End this one-shot timer's thread and reset the timer so that later updates schedule a new
      // task, even when nothing was collected
      synchronized (TCConnectionStateService.this) {
        timer.cancel();
        timer = null;
      }
      // The timer is already reset here, so updates arriving during the send start a new batch
      // rather than being lost.
      if ((connectionStatesMap != null) && !connectionStatesMap.isEmpty()) {

        // Each key is removed as it is collected, so every state taken here is sent exactly once.
        // An update put after its key was taken either is seen by this traversal or stays in the
        // map for the next batch.
        List<TCConnectionStateDto> list = connectionStatesMap
            .keySet()
            .stream()
            .map(k -> connectionStatesMap.remove(k))
            .toList();
        log.debug("ConnectionState sending; datetime:  {}; connStateListSize = {}", LocalDateTime.now(), list.size());
        managementClient.sendTCConnectionStates(config.getConnectorProcessId(), list);
        if (log.isDebugEnabled()) {
          list.forEach(tcConnectionStateDto -> log.debug(
              "CommandStateTimerTask : UnitID: {}, State: {}, Time: {}, ConnectedViaReverseProxyInfo: {}",
              tcConnectionStateDto.getUnitId(),
              tcConnectionStateDto.getCurrentState(),
              tcConnectionStateDto.getStateUpdateTime(),
              tcConnectionStateDto.getConnectedViaReverseProxyInfo().name()));
        }
      }
    }
  }

}

/*
 * Passes a device's request for discovery information, with its unit ID and authorization header,
 * to the dispatcher management client and returns the bytes unchanged.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.service.impl;

import de.zalrono.ums.service.deviceconnector.deviceinterface.service.IUMSDiscoveryService;
import de.zalrono.ums.service.deviceconnector.dispatcher.client.IDispatcherManagementClient;
import de.zalrono.ums.service.deviceconnector.dispatcher.exception.InternalServerErrorException;
import de.zalrono.ums.service.deviceconnector.dispatcher.exception.UnauthorizedException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.stereotype.Service;

@Service
@EnableScheduling
public class UMSDiscoveryService implements IUMSDiscoveryService {

  private final IDispatcherManagementClient managementClient;

  @Autowired
  public UMSDiscoveryService(IDispatcherManagementClient managementClient) {
    this.managementClient = managementClient;
  }

  @Override
  public byte[] getUMSDiscoveryInformation(String unitId, String authHeader)
      throws UnauthorizedException,
      InternalServerErrorException {
    // There is no validation or caching here, and UnauthorizedException and
    // InternalServerErrorException from the client reach the caller unchanged.
    return managementClient.getUMSDiscoveryInformation(unitId, authHeader);
  }
}

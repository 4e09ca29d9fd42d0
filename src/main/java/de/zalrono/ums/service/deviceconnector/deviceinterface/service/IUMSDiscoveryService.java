/*
 * Declares a lookup returning discovery information as raw bytes for a unit and JWT, failing with
 * unauthorized or server errors.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.service;

import de.zalrono.ums.service.deviceconnector.dispatcher.exception.InternalServerErrorException;
import de.zalrono.ums.service.deviceconnector.dispatcher.exception.UnauthorizedException;

public interface IUMSDiscoveryService {

    byte[] getUMSDiscoveryInformation(String unitId, String jwt) throws UnauthorizedException, InternalServerErrorException;

}

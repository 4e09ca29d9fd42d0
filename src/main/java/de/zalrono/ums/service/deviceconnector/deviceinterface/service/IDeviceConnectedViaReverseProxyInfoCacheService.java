/*
 * Declares a set-like registry of unitIds with add, remove, membership test, clear and access to
 * every stored id.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.service;

import java.util.Set;

/**
 * The purpose of this service is to store the information which unitIds are connecting via reverse proxy,
 * i.e. whose client certificate was forwarded in a request header.
 */
public interface IDeviceConnectedViaReverseProxyInfoCacheService {
    void addUnitIdConnectedViaReverseProxy(String unitId);

    void removeUnitIdConnectedViaReverseProxy(String unitId);

    boolean unitIdIsConnectedViaReverseProxy(String unitId);

    void clearCache();

    /**
     * Returning a Set means each unitId appears at most once.
     */
    Set<String> getUnitIdsConnectedViaReverseProxy();
}

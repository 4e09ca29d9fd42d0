/*
 * Holds one process-wide set of unitIds behind a static instance created at class load, so every
 * caller of getInstance shares the same contents. The backing ConcurrentSkipListSet lets threads
 * add, remove and query without extra locking, keeps ids sorted and rejects null unitIds with a
 * NullPointerException.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.service.impl;

import de.zalrono.ums.service.deviceconnector.deviceinterface.service.IDeviceConnectedViaReverseProxyInfoCacheService;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * This service uses the singleton pattern to provide a global cache.
 */
public class DeviceConnectedViaReverseProxyInfoCacheService implements IDeviceConnectedViaReverseProxyInfoCacheService {

    private static final IDeviceConnectedViaReverseProxyInfoCacheService instance = new DeviceConnectedViaReverseProxyInfoCacheService();
    private final Set<String> unitIdsConnectedViaReverseProxy = new ConcurrentSkipListSet<>();

    public static IDeviceConnectedViaReverseProxyInfoCacheService getInstance(){
        return instance;
    }

    private DeviceConnectedViaReverseProxyInfoCacheService(){
        super();
    }

    @Override
    public void addUnitIdConnectedViaReverseProxy(String unitId){
        unitIdsConnectedViaReverseProxy.add(unitId);
    }

    @Override
    public void removeUnitIdConnectedViaReverseProxy(String unitId){
        unitIdsConnectedViaReverseProxy.remove(unitId);
    }

    @Override
    public void clearCache(){
        unitIdsConnectedViaReverseProxy.clear();
    }

    @Override
    public Set<String> getUnitIdsConnectedViaReverseProxy() {
        // Hands out the live backing set rather than a copy, so callers see later changes and can
        // modify the cache through it.
        return unitIdsConnectedViaReverseProxy;
    }

    @Override
    public boolean unitIdIsConnectedViaReverseProxy(String unitId){
        return unitIdsConnectedViaReverseProxy.contains(unitId);
    }
}

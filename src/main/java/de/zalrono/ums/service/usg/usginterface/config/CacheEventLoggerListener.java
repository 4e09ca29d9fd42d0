/*
 * Logs each Ehcache event this listener receives at trace level, tagging the line with the cache
 * name given at construction, the event type and the key; values are never logged.
 */
package de.zalrono.ums.service.usg.usginterface.config;

import org.ehcache.event.CacheEvent;
import org.ehcache.event.CacheEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheEventLoggerListener<K, V> implements CacheEventListener<K, V> {
    /**
     * One named logger shared by all instances, so logging config must target "caching", not this
     * class.
     */
    private static final Logger CACHE_LOGGER = LoggerFactory.getLogger("caching");

    private final String cacheName;

    public CacheEventLoggerListener(String cacheName) {
        this.cacheName = cacheName;
    }

    @Override
    public void onEvent(CacheEvent<? extends K, ? extends V> cacheEvent) {
        CACHE_LOGGER.trace("CACHE(" + cacheName + ").event(" + cacheEvent.getType() + ", " + cacheEvent.getKey() + ")");
    }
}

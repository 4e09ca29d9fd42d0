/*
 * Contract for the periodic cleanup of cached temp-file data.
 */
package de.zalrono.ums.service.usg.usginterface.cache;

public interface ICacheRepositoryCleanup {
    void collectCacheGarbage();
}

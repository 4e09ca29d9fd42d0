package de.zalrono.ums.unifiedprotocol.data.api;

/**
 * Receives device unit ids whose data is to be indexed again.
 */
public interface IReIndexMessageCollector {

  /**
   * Adds a device unit id for indexing.
   */
  void addDeviceUnitIdForIndexing(String deviceUnitId);

}

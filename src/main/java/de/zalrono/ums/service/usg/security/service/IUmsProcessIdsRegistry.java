/*
 * Contract for a set of process id strings with add, remove and membership test.
 */
package de.zalrono.ums.service.usg.security.service;

/**
 * A registry containing process ids.
 */
public interface IUmsProcessIdsRegistry {

	void addProcessIdToRegistry(String processId);

	void removeProcessIdFromRegistry(String processId);

	boolean containsProcessId(String processId);

}

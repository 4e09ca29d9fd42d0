/*
 * Keeps process ids in a HashSet owned by the instance. Adding an id that is already present
 * changes nothing, removing an absent id does nothing, and lookups are plain membership tests.
 */
package de.zalrono.ums.service.usg.security.service.impl;

import de.zalrono.ums.service.usg.security.service.IUmsProcessIdsRegistry;

import java.util.HashSet;
import java.util.Set;

/**
 * A bean to store process ids.
 */
public class UmsProcessIdsRegistry implements IUmsProcessIdsRegistry {

	/**
	 * HashSet allows a single null id.
	 */
	private final Set<String> processIdsSet = new HashSet<>();

	@Override
	public void addProcessIdToRegistry(String processId) {
		if (!containsProcessId(processId)) {
			this.processIdsSet.add(processId);
		}
	}

	@Override
	public void removeProcessIdFromRegistry(String processId) {
		this.processIdsSet.remove(processId);
	}

	@Override
	public boolean containsProcessId(String processId) {
		return this.processIdsSet.contains(processId);
	}

}

/*
 * Holds a single on/off flag, which stays false until setActive changes it.
 */
package de.zalrono.ums.service.usg.security.utils;

public class SecurityLoggingLookup {
	private boolean isActive=false;

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean active) {
		isActive = active;
	}
}

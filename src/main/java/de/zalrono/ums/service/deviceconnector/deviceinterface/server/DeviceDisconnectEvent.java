/*
 * Spring application event that carries a device's unit ID alongside the usual source object.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.server;

import org.springframework.context.ApplicationEvent;

public class DeviceDisconnectEvent extends ApplicationEvent {
	String unitId;

	public DeviceDisconnectEvent(Object source, String unitId) {
		super(source);
		this.unitId = unitId;
	}

	public String getUnitId() {
		return unitId;
	}
}

/*
 * Declares one operation that records a connection state reported for an authenticated principal.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.service;

import de.zalrono.libs.icg.data.dto.ConnectionState;

import java.security.Principal;

public interface ITCConnectionStateService {

    void updateConnectionState(Principal principal, ConnectionState payload);

}

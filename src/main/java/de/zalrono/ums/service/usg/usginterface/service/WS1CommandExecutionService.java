package de.zalrono.ums.service.usg.usginterface.service;

import de.zalrono.ums.service.usg.usginterface.dto.ws1.WS1Command;

/**
 * Commands come either as raw strings or as a defined WS1Command object.
 */
public interface WS1CommandExecutionService {

	/**
	 * Executes the given ws1 command
	 * @param command ws1 command given by Workspace ONE service
	 */
	void executeCommand(String deviceUuid);
	void executeSyncCommand(String deviceUuid);
	void executeDefinedCommand(WS1Command command);
	
	WS1Service getWS1Service();
}

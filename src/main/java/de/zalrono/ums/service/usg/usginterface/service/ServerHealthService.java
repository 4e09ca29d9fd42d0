package de.zalrono.ums.service.usg.usginterface.service;

import de.zalrono.ums.service.usg.usginterface.constants.CheckStatus;
import de.zalrono.ums.service.usg.usginterface.dto.rest.CheckStatusDto;

public interface ServerHealthService {

	/**
	 * returns the overall status of every check
	 * 
	 * @return Object holding all server checks
	 */
	public CheckStatusDto getCheckStatus();
	
	/**
	 * sets the status for every single check
	 * 
	 * @param check - name of the check
	 * @param status - status of the check
	 */
	public void toStatus(CHECK check, CheckStatus status);
	
	/**
	 * Constants are lower camel case; renaming one changes its name() text.
	 */
	enum CHECK {
		serverUp, umsConnection, certificates;
	}
}

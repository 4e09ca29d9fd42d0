package de.zalrono.ums.service.usg.security.utils;

import de.zalrono.ums.service.usg.usginterface.authentication.UserCredentials;

public class AsyncFirstAuthAnswer {
	
	private UserCredentials credentials = null;
	private int waitForMsecs=0;
	
	public AsyncFirstAuthAnswer(int waitforMsecs) {
		waitForMsecs = waitforMsecs;
	}
	
	/**
	 * Clears any earlier credentials, then blocks up to waitForMsecs; 0 waits with no timeout.
	 * Returns true only if setCredentials ran meanwhile.
	 */
	public boolean waitForCredentials() {
		credentials = null;
		synchronized(this) {
			try {
				wait(waitForMsecs);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return (credentials!=null);
	}
	
	public UserCredentials getCredentials() {
		return credentials;
	}
	
	public void setCredentials(UserCredentials userCredentialsServer) {
		credentials = userCredentialsServer;
		synchronized (this) {
			notify();
		}
	}

}

package de.zalrono.ums.service.usg.security.utils;

import de.zalrono.ums.service.usg.usginterface.authentication.UserCredentials;

public class AsyncFirstAuthAnswer {
	
	private UserCredentials credentials = null;
	private int waitForMsecs=0;
	
	public AsyncFirstAuthAnswer(int waitForMsecs) {
		this.waitForMsecs = waitForMsecs;
	}
	
	/**
	 * Blocks up to waitForMsecs unless the credentials are already there; 0 waits with no timeout.
	 * Returns true only if setCredentials ran, also if it ran before this call.
	 */
	public boolean waitForCredentials() {
		synchronized(this) {
			try {
				if (credentials == null) {
					wait(waitForMsecs);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
			return (credentials!=null);
		}
	}
	
	public UserCredentials getCredentials() {
		return credentials;
	}
	
	public void setCredentials(UserCredentials userCredentialsServer) {
		synchronized (this) {
			credentials = userCredentialsServer;
			notify();
		}
	}

}

/*
 * Hands a yes/no download decision from one thread to another. A thread calling isAllowed blocks
 * for up to 15 seconds on a shared holder object until another thread calls setAllowed, which
 * stores the decision and wakes it. Both sides lock the same holder, so the flag is written and
 * read under one monitor.
 */
package de.zalrono.ums.service.usg.usginterface.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncFileDownloadPermissionCheck {

    private final static Logger LOGGER = LoggerFactory.getLogger(AsyncFileDownloadPermissionCheck.class);

    /**
     * 1000 ms times 15, so the waiting side gives up after 15 seconds.
     */
    private final static long TIMEOUT = 1000L * 15;

    /**
     * Serves as both the lock and the storage for the flag. Its flag starts as false.
     */
    private final DownloadPermissionCheck allowed = new DownloadPermissionCheck();

    private String user;
    private String fileId;

    public AsyncFileDownloadPermissionCheck(String user, String fileId) {
        this.user = user;
        this.fileId = fileId;
    }

    public boolean isAllowed() {
        boolean result;
        try {
            synchronized (allowed) {
                LOGGER.debug("Waiting for ums to allow user '{}' download of file with id '{}'", user, fileId);
                // wait releases the monitor so setAllowed can enter. It returns on notify or on
                // timeout; the flag is then read either way, so a timeout without a decision
                // yields false.
                allowed.wait(TIMEOUT);
                result = allowed.isAllowed();
            }
        } catch (InterruptedException e) {
            LOGGER.error(e.getLocalizedMessage(), e);
            result = false;
        }
        return result;
    }

    public void setAllowed(boolean isAllowed) {
        synchronized (allowed) {
            allowed.setAllowed(isAllowed);
            LOGGER.debug("Download of file with id '{}' is {}allowed for user '{}'", fileId, isAllowed ? "" : "not ", user);
            allowed.notify();
        }
    }

    private class DownloadPermissionCheck {
        private boolean allowed;

        private boolean isAllowed() {
            return allowed;
        }

        private void setAllowed(boolean allowed) {
            this.allowed = allowed;
        }
    }
}

/*
 * Keeps single-use download grants per file id. setFileIdAllowedForUser appends a username to the
 * file's list, and isAllowed consumes one matching entry, so each grant answers true once. Both
 * methods synchronize on the instance, which guards the plain HashMap and its lists.
 */
package de.zalrono.ums.service.usg.usginterface.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UserFileDownloadMap {

    private final static Logger LOGGER = LoggerFactory.getLogger(UserFileDownloadMap.class);

    private Map<String, List<String>> fileIdAllowedUserListMap = new HashMap<>();

    public synchronized void setFileIdAllowedForUser(String fileId, String username) {
        List<String> usernames = fileIdAllowedUserListMap.computeIfAbsent(fileId, s -> new ArrayList<>());
        // Duplicates are kept, so adding the same user twice permits two downloads.
        usernames.add(username);
        LOGGER.debug("UMS added user '{}' to download list of file with id '{}'", username, fileId);
    }

    public synchronized boolean isAllowed(String username, String fileId) {
        boolean allowed = false;
        // An unknown file id gets a throwaway empty list. The check then returns false without
        // adding a map entry.
        List<String> allowedUsernames = fileIdAllowedUserListMap.getOrDefault(fileId, new ArrayList<>());
        if (allowedUsernames.contains(username)) {
            // Removes one occurrence, which makes the grant single-use.
            allowedUsernames.remove(username);
            allowed = true;
            LOGGER.debug("User '{}' is allowed to download file with id '{}'", username, fileId);
        }
        return allowed;
    }
}

/*
 * Status message holding a process id, USG stats, USG configuration and a list of disconnected
 * users, and extended by StatusDtoV2.
 */
package de.zalrono.ums.service.usg.usginterface.dto.websocket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * THIS IS THE UMS PROTOCOL BASE MODEL; IT MUST ****NOT**** BE CHANGED!
 */
public class StatusDtoV1 {

    private USGStats stats;
    private String processId;

    private USGConfiguration usgConfiguration;
    /**
     * Starts as an empty list, so the stats constructor and the no-argument constructor yield an
     * empty list rather than null.
     */
    private List<String> disconnectedUsers = new ArrayList<>();

    public StatusDtoV1(String processId, USGStats stats, USGConfiguration usgConfiguration) {
        this.stats = stats;
        this.processId = processId;
        this.usgConfiguration = usgConfiguration;
    }

    /**
     * Copies each vararg into the list; with no names given the list stays empty, and stats and
     * configuration stay null.
     */
    public StatusDtoV1(String processId, String... disconnectedUsers) {
        this.processId = processId;
        Collections.addAll(this.disconnectedUsers, disconnectedUsers);
    }

    public StatusDtoV1() {
    }

    public String getProcessId() {
        return processId;
    }

    public USGStats getStats() {
        return stats;
    }

    public USGConfiguration getUsgConfiguration() {
        return usgConfiguration;
    }

    public List<String> getDisconnectedUsers() {
        return disconnectedUsers;
    }
}

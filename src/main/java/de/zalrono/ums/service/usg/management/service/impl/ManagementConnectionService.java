package de.zalrono.ums.service.usg.management.service.impl;

import de.zalrono.libs.icg.data.dto.ManagementWebsocketStateDto;
import de.zalrono.libs.icg.data.dto.ManagementWsConnectionState;
import de.zalrono.ums.service.usg.management.service.IManagementConnectionService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class ManagementConnectionService implements IManagementConnectionService {

    /**
     * Each set holds a process id once: adding it twice has no effect, and one remove clears it
     * however often it was added. Websocket threads change them while a request lists them.
     */
    Set<String> os11 = ConcurrentHashMap.newKeySet();
    Set<String> os12 = ConcurrentHashMap.newKeySet();

    @Override
    public void addOs11(String processId) {
        os11.add(processId);
    }

    @Override
    public void removeOs11(String processId) {
        os11.remove(processId);
    }

    @Override
    public void addOs12(String processId) {
        os12.add(processId);
    }

    @Override
    public void removeOs12(String processId) {
        os12.remove(processId);
    }

    /**
     * Merges both sets into one entry per id. Both sets gives CONNECTED/CONNECTED, OS11 only gives
     * CONNECTED/DISCONNECTED, OS12 only gives DISCONNECTED/CONNECTED. Example: os11={a,b},
     * os12={b,c} gives a(C,D), b(C,C), c(D,C). Empty sets give an empty list. OS11 entries come
     * first; within a set the order follows the set's iteration.
     */
    public List<ManagementWebsocketStateDto> getManagementConnections() {
        List<ManagementWebsocketStateDto> connections = new ArrayList<>();

        for (String processId : os11) {
            if (os12.contains(processId)) {
                connections.add(new ManagementWebsocketStateDto(processId, ManagementWsConnectionState.CONNECTED,
                        ManagementWsConnectionState.CONNECTED));
            } else {
                connections.add(new ManagementWebsocketStateDto(processId, ManagementWsConnectionState.CONNECTED,
                        ManagementWsConnectionState.DISCONNECTED));
            }

        }

        // Ids present in both sets were already added by the first loop and are skipped here, so
        // no id appears twice.
        for (String processId : os12) {
            if (!os11.contains(processId)) {
                connections.add(new ManagementWebsocketStateDto(processId, ManagementWsConnectionState.DISCONNECTED,
                        ManagementWsConnectionState.CONNECTED));
            }
        }

        return connections;
    }
}

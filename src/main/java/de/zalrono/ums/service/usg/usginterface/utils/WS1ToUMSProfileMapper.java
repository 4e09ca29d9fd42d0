/*
 * Flattens a WS1Profile's payloads into one DTO that holds a list of static parameters and a list
 * of profile instances. createDtoFrom copies the identity fields, then sorts each payload by its
 * instance id. With a fixed id, the payload's instance parameter maps go into the static list.
 * With the default id -1, each map becomes its own instance. All parameters pass through
 * mapToParamList, which asks findInstanceId which instance number each parameter carries.
 */
package de.zalrono.ums.service.usg.usginterface.utils;

import de.zalrono.ums.service.usg.usginterface.dto.ws1.profiles.WS1MappedProfileDto;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.profiles.WS1ParameterPayload;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.profiles.WS1Profile;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.profiles.WS1ProfileInstances;
import de.zalrono.ums.service.usg.usginterface.dto.ws1.profiles.WS1ProfileParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WS1ToUMSProfileMapper {
    /**
     * Marks a payload without a fixed instance, and parameters that belong to no instance.
     */
    private static final int INSTANCE_DEFAULT_NR = -1;
    private static final Log log = LogFactory.getLog(WS1ToUMSProfileMapper.class);

    public static WS1MappedProfileDto createDtoFrom(WS1Profile ws1Profile) {
        WS1MappedProfileDto dto = new WS1MappedProfileDto();
        dto.setUuid(ws1Profile.getUuid());
        dto.setName(ws1Profile.getName());
        dto.setVersion(ws1Profile.getVersion());
        dto.setUniqueKey(ws1Profile.getUniqueKey());
        List<WS1ProfileParameter> staticParameters = new ArrayList<>();
        List<WS1ProfileInstances> instances = new ArrayList<>();

        for(WS1ParameterPayload payload: ws1Profile.getPayloads()) {
            int instanceId = payload.getInstanceId();
            // Static parameters are collected for every payload, fixed or not, before its instance
            // parameters are handled.
            staticParameters.addAll(mapToParamList(payload.getStaticParameters(), instanceId, true));

            // For example, a payload with id 2 and instance lists {"k": [m1, m2]} adds all entries
            // of m1 and m2 to the static list. With id -1 the same payload yields two instances,
            // both keyed "k".
            if (instanceId != INSTANCE_DEFAULT_NR) {
                 staticParameters.addAll(findFixInstances(payload, instanceId));
            } else {
                instances.addAll(findRealInstances(payload, instanceId));
            }
        }

        dto.setStaticParameterList(staticParameters);
        dto.setInstanceParameterList(instances);
        return dto;
    }

    private static List<WS1ProfileParameter> findFixInstances(WS1ParameterPayload payload, int instanceId) {
        // a payload with a fix instance id: all instance parameters are flattened into static parameters
        Map<String, List<Map<String, String>>> instanceParameters = payload.getInstanceParameters();

        // Instance keys are discarded here; only the parameter maps in each list matter.
        return instanceParameters.values().stream()
                .flatMap(Collection::stream)
                .map(paramMap -> mapToParamList(paramMap, instanceId, true)) // create ProfileParameters (that fits to a fix keyword instance)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    private static List<WS1ProfileInstances> findRealInstances(WS1ParameterPayload payload, int instanceId) {
        // a payload without fix instance id: every entry of each instance list becomes its own ProfileInstance
        Map<String, List<Map<String, String>>> instanceParameters = payload.getInstanceParameters();

        // Called only with instanceId -1, so every parameter built below gets -1 whatever its
        // name.
        return instanceParameters.keySet().stream()
                .map(instanceKey -> mapToProfileInstanceList(instanceKey, instanceParameters.get(instanceKey), instanceId))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    private static List<WS1ProfileParameter> mapToParamList(Map<String, String> parameterMap, int instanceId, boolean isStaticParam) {
        // Builds one parameter per map entry, in the map's key iteration order.
        return parameterMap.keySet().stream()
                .map(paramName -> new WS1ProfileParameter(paramName, parameterMap.get(paramName), findInstanceId(paramName, instanceId, isStaticParam)))
                .collect(Collectors.toList());
    }

    private static List<WS1ProfileInstances> mapToProfileInstanceList(String instanceKey,
                                                                      List<Map<String, String>> instanceList,
                                                                      int instanceId) {
        return instanceList.stream()
                .map(parameterMap -> new WS1ProfileInstances(instanceKey,
                        mapToParamList(parameterMap, instanceId, false)))
                .collect(Collectors.toList());
    }

    /**
     * Example: with instanceId 2, a name "ip%1" returns 2 and "host" returns -1. With instanceId
     * -1, a static "ip%1" logs a warning and returns -1.
     */
    private static int findInstanceId(String parameterName, int instanceId, boolean isStaticParam) {
        // parameter names containing '%' are treated as instance parameters
        boolean isInstanceParam = parameterName.contains("%");
        if (isInstanceParam) {
            if(isStaticParam && instanceId == INSTANCE_DEFAULT_NR)
                log.warn(String.format("Found static instance parameter without fix instance id! Parameter: %s", parameterName));

            return instanceId;
        }
        return INSTANCE_DEFAULT_NR;
    }
}

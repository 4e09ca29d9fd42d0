package de.zalrono.ums.service.usg.usginterface.dto.ws1.profiles;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A profile payload with its static parameters and its instance parameters.
 */
@JsonDeserialize(using = WS1ParameterPayloadDeserializer.class)
@Data
public class WS1ParameterPayload {
  //The type of the profile payload.
  private String payloadType;
  //The name of the profile payload.
  private String payloadName;
  //The instance id of the profile payload.
  private int instanceId = -1;
  //This structure holds all directly available parameter values of the profile payload, ready to use
  private final Map<String, String> staticParameters = new HashMap<>();
  //This structure holds the instances of each instance parameter key, ready to use
  private final Map<String, List<Map<String, String>>> instanceParameters = new HashMap<>();

  /**
   * A repeated key overwrites the earlier value, so the last one read wins.
   */
  public void addStaticParameter(String key, String value) {
    staticParameters.put(key, value);
  }

  /**
   * The list for a key is created on first use, and instances keep the order they were added. With
   * no "FixInstanceId" field, instanceId stays at -1.
   */
  public void addInstance(String key, Map<String, String> instanceParameterMap) {
    List<Map<String, String>> instancesForKey = instanceParameters.computeIfAbsent(key, s -> new ArrayList<>());
    instancesForKey.add(instanceParameterMap);
  }
}

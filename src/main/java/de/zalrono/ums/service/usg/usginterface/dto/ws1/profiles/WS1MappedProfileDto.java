package de.zalrono.ums.service.usg.usginterface.dto.ws1.profiles;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok supplies accessors and both constructors. The all-args constructor takes fields in
 * declaration order, so reordering fields changes every caller.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WS1MappedProfileDto {
    /**
     * ID of the profile
     */
    @JsonProperty("uuid")
    String uuid;

    /**
     * Name of the profile
     */
    @JsonProperty("name")
    String name;

    /**
     * Version number of the profile
     */
    @JsonProperty("version")
    int version;

    /**
     * Unique key of the profile
     */
    @JsonProperty("unique_key")
    private String uniqueKey;

    /**
     * List of static (or simple) parameters
     */
    @JsonProperty("staticParameterList")
    List<WS1ProfileParameter> staticParameterList;

    @JsonProperty("instanceParameterList")
    List<WS1ProfileInstances> instanceParameterList;
}

/*
 * Groups profile parameters under one instance key. Jackson maps the list from the lowercase JSON
 * key instanceparameter, and Lombok generates accessors, equals/hashCode and both constructors.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1.profiles;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class WS1ProfileInstances {

    /**
     * Name of the instance parameter key
     */
    @JsonProperty("key")
    String key;

    /**
     * List of instance parameter
     */
    @JsonProperty("instanceparameter")
    List<WS1ProfileParameter> ws1ProfileParameters;

}

/*
 * Binds one name/value profile parameter; the all-args constructor takes name, value and instance
 * id in that order.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1.profiles;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One profile parameter; instanceId -1 marks a parameter that belongs to no instance.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class WS1ProfileParameter {

    @JsonProperty("name")
    private String name;

    @JsonProperty("value")
    private String value;

    /**
     * A missing instance_id binds to the int default 0, not to -1.
     */
    @JsonProperty("instance_id")
    private int instanceId;
}

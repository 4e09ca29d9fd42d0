/*
 * Collects every JSON property of the user entry into an ordered map and writes them back
 * unchanged at top level, so undeclared fields are kept.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1.samples;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One user of the thin client's user list sample; passed on to WS1 as received.
 */
public class ThinClientDetailsUserDto {

    private final Map<String, Object> properties = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        // The live map is returned, not a copy.
        return properties;
    }

    @JsonAnySetter
    public void setProperty(String name, Object value) {
        // A repeated name replaces the value but keeps its original position.
        properties.put(name, value);
    }
}

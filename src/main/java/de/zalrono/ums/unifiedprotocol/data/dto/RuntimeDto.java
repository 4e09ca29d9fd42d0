/*
 * Immutable runtime report with uptime, usage and battery level kept as plain strings under
 * lowercase JSON keys. Every field is optional, is read through the Lombok builder and is left out
 * of the output when null.
 */
package de.zalrono.ums.unifiedprotocol.data.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(builder = RuntimeDto.RuntimeDtoBuilder.class)
public class RuntimeDto {

    @JsonProperty("totaluptime")
    String totalUptime;
    @JsonProperty("totalusage")
    String totalUsage;
    @JsonProperty("batterylevel")
    String batteryLevel;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class RuntimeDtoBuilder {
    }

}

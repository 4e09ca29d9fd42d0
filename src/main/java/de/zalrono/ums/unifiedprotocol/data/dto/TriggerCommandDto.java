/*
 * Incoming trigger command for a device, read through its builder, with id, command and unit id
 * required. Helper methods turn it into unbuilt builders for a device request command and for its
 * parameter record, both sharing the same id, so callers can set more fields before building. All
 * helpers are marked ignored so JSON does not treat them as properties.
 */
package de.zalrono.ums.unifiedprotocol.data.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Map;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

@Builder(toBuilder = true)
@Value
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(builder = TriggerCommandDto.TriggerCommandDtoBuilder.class)
public class TriggerCommandDto {

    @JsonProperty("id")
    @NonNull
    String id;
    @JsonProperty("command")
    @NonNull
    String command;
    @JsonProperty("unitid")
    @NonNull
    String unitId;
    @JsonProperty("username")
    String userName;
    @JsonProperty("origin")
    String origin;
    @JsonProperty("commandparams")
    Map<String, String> commandParams;

    @JsonIgnore
    public TriggerCommandName getTriggerCommandName() {
        // Returns null for a name missing from the lookup table, unlike fromString, which falls
        // back to UNKNOWN.
        return TriggerCommandName.valueOfCommandName(this.command);
    }

    @JsonIgnore
    public CommandDto.CommandDtoBuilder toBasicCommandDto() {
        // Username and origin are not carried over; only id, unit, command and the fixed request
        // type are set.
        return CommandDto.builder()
                .id(this.id)
                .unitId(this.unitId)
                .command(this.command)
                .type(CommandType.UMS_DEVICE_REQUEST);
    }

    @JsonIgnore
    public CommandParamInfoDto.CommandParamInfoDtoBuilder toCommandParamInfoDto() {
        return CommandParamInfoDto.builder()
                .id(this.id)
                .commandParams(commandParams);
    }

    @JsonIgnore
    public boolean hasCommandParams() {
        // A null map and an empty map both count as having no parameters.
        return commandParams != null && !commandParams.isEmpty();
    }

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class TriggerCommandDtoBuilder {
    }

}

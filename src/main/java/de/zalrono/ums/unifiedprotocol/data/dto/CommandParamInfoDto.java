package de.zalrono.ums.unifiedprotocol.data.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Map;
import java.util.Optional;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Both fields are optional and omitted from JSON when null.
 */
@Builder(toBuilder = true)
@Getter
@EqualsAndHashCode
@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(builder = CommandParamInfoDto.CommandParamInfoDtoBuilder.class)
public final class CommandParamInfoDto {

    @JsonProperty("id")
    private final String id;

    @JsonProperty("commandparams")
    private final Map<String, String> commandParams;

    /**
     * Looks up a value in the commandparams map, tolerating a missing map.
     *
     * @param paramName name of the parameter
     * @return the parameter value if there is any
     */
    public Optional<String> getParamValue(String paramName) {
        if (commandParams == null) {
            return Optional.empty();
        }

        // A missing key and a key mapped to null both give an empty result.
        return Optional.ofNullable(commandParams.get(paramName));
    }

}

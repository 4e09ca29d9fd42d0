/*
 * Immutable value holding the port used for port forwarding by a command on an endpoint device,
 * with lowercase JSON keys. Jackson builds it through the Lombok builder, so the three string
 * fields marked non-null must be present or building throws, and null fields are left out when
 * writing.
 */
package de.zalrono.ums.unifiedprotocol.data.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

/**
 * UMS portforwarding response DTO.
 *
 */
@Builder(toBuilder = true)
@Value
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(builder = PortforwardingEventDto.PortforwardingEventDtoBuilder.class)
public class PortforwardingEventDto {

    /**
     * The UUID of the corresponding UMS command.
     */
    @JsonProperty("commandid")
    @NonNull
    String commandId;
    /**
     * The UUID of the endpoint device.
     */
    @JsonProperty("unitid")
    @NonNull
    String unitId;
    @JsonProperty("processid")
    @NonNull
    String processId;
    /**
     * Primitive, so a missing port key leaves the builder default of 0, and the value is always
     * written.
     */
    @JsonProperty("port")
    int port;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class PortforwardingEventDtoBuilder {
    }

}

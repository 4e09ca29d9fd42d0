/*
 * Jackson data holder for one device profile sample, mapping snake_case JSON keys onto camelCase
 * fields, with Lombok supplying accessors and constructors.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1.samples;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The root name only applies when the ObjectMapper enables root wrapping or unwrapping.
 */
@JsonRootName("profile_list_samples")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ThinClientProfileDto {

    @JsonProperty("device_profile_uuid")
    private String deviceProfileUuid;

    @JsonProperty("payload_identifier")
    private String payloadIdentifier;

    @JsonProperty("payload_display_name")
    private String payloadDisplayName;

    @JsonProperty("payload_description")
    private String payloadDescription;

    /**
     * This is a primitive int, so an absent or null "profile_version" deserializes to 0 instead of
     * null.
     */
    @JsonProperty("profile_version")
    private int profileVersion;

}

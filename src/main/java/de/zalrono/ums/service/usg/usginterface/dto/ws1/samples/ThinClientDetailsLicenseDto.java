/*
 * Holds one license entry from a JSON samples payload, mapping snake_case keys to fields through
 * Jackson. Lombok generates the accessors and both constructors, and the no-argument one lets
 * Jackson create the object before setting its fields.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1.samples;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.zalrono.ums.service.usg.usginterface.utils.WS1DateTimeDeserializer;
import de.zalrono.ums.service.usg.usginterface.utils.WS1DateTimeSerializer;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class ThinClientDetailsLicenseDto {

    /**
     * Expiry is read and written through the custom WS1 date-time serializer pair instead of
     * Jackson's default LocalDateTime handling.
     */
    @JsonProperty("expiry")
    @JsonSerialize(using = WS1DateTimeSerializer.class)
    @JsonDeserialize(using = WS1DateTimeDeserializer.class)
    private LocalDateTime expiry;

    @JsonProperty("bundle_identifier")
    private String bundleIdentifier;

    @JsonProperty("license_content_id")
    private String licenseContentId;

    /**
     * The JSON key license_state is stored in the field status.
     */
    @JsonProperty("license_state")
    private String status;
}

/*
 * Maps one BIOS sample from JSON, keeping snake_case keys apart from camel-case field names and
 * routing the warranty date through custom converters.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1.samples;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import de.zalrono.ums.service.usg.usginterface.utils.WS1DateTimeDeserializer;
import de.zalrono.ums.service.usg.usginterface.utils.WS1DateTimeSerializer;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
@JsonRootName("bios_samples")
public class ThinClientDetailsBiosDto {

    @JsonProperty("bios_version")
    private String biosVersion;

    @JsonProperty("boot_mode")
    private BootMode bootMode;

    @JsonProperty("manufacturer")
    private String manufacturer;

    /**
     * Both directions go through the WS1DateTime pair instead of Jackson's default LocalDateTime
     * handling, so the two classes must agree on one format.
     */
    @JsonProperty("warranty_end_date")
    @JsonSerialize(using = WS1DateTimeSerializer.class)
    @JsonDeserialize(using = WS1DateTimeDeserializer.class)
    private LocalDateTime warrantyEndDate;

}

/*
 * Jackson DTO describing a payload by format, type and length, ignoring any unknown JSON
 * properties.
 */
package de.zalrono.ums.unifiedprotocol.data.utils.payload;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayloadDef {
    @JsonProperty("format")
    private PayloadFormat format;
    @JsonProperty("type")
    private PayloadType type;
    /**
     * length is a primitive int, so JSON without it leaves 0.
     */
    @JsonProperty("length")
    private int length;
}

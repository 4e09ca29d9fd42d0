/*
 * Jackson DTO carrying a connector's process id, address and port, all as strings; unknown JSON
 * properties are ignored, and null or empty fields are left out when written.
 */
package de.zalrono.ums.unifiedprotocol.data.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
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
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class DeviceConnectorInfo {
    @JsonProperty("eprprocessid")
    private String eprProcessId;

    @JsonProperty("address")
    private String address;

    @JsonProperty("port")
    private String port;
}

/*
 * Maps one network adapter sample from JSON, using the snake_case key names in the annotations.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1.samples;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@JsonRootName("network_adapter_samples")
public class ThinClientDetailsNetworkDto {

    @JsonProperty("adapter_name")
    private String adapterName;
    @JsonProperty("mac_address")
    private String macAddress;
    @JsonProperty("current_ip_address")
    private String currentIpAddress;
    /**
     * The type key converts to the NetworkType enum, and by default Jackson rejects a value that
     * has no matching constant.
     */
    @JsonProperty("type")
    private NetworkType type;
}

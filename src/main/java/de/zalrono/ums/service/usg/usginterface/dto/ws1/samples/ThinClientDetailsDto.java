/*
 * Gathers a device type and several lists of per-category samples, each read from its own JSON key
 * into the matching sample DTO class.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1.samples;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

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
public class ThinClientDetailsDto {
    @JsonProperty("device_type")
    private String deviceType;

    /**
     * The key carries a version suffix, so a payload using a different suffix leaves this list
     * null.
     */
    @JsonProperty("system_samples_v6")
    private List<ThinClientDetailsSystemDto> systemDto;

    @JsonProperty("network_adapter_samples")
    private List<ThinClientDetailsNetworkDto> networkDto;

    @JsonProperty("memory_samples")
    private List<ThinClientDetailsMemoryDto> memoryDto;

    /**
     * Entries here are plain list items, so the bios_samples root name on ThinClientDetailsBiosDto
     * plays no part in reading them.
     */
    @JsonProperty("bios_samples")
    private List<ThinClientDetailsBiosDto> biosDto;

    @JsonProperty("managed_license_list_samples_v2")
    private List<ThinClientDetailsLicenseListDto> licenseListDto;

    @JsonProperty("user_list_samples")
    private List<ThinClientDetailsUserListDto> userListDto;

    @JsonProperty("profile_list_samples")
    private List<ThinClientProfileDto> profileListDto;

}

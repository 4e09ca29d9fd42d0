/*
 * Wraps a list of license entries. The root name is used only when the mapper has root wrapping
 * enabled.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1.samples;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@JsonRootName("managed_license_list_samples_v2")
public class ThinClientDetailsLicenseListDto {
    @JsonProperty("managed_license_entries")
    private List<ThinClientDetailsLicenseDto> managedLicenseEntries;
}

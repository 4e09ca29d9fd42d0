/*
 * Maps one memory sample from JSON onto primitive fields, with each amount paired with a
 * MemoryUnit that gives its scale.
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
@JsonRootName("memory_samples")
public class ThinClientDetailsMemoryDto {
    /**
     * Primitive ints default to 0 when a key is absent, so a missing value looks the same as a
     * real zero.
     */
    @JsonProperty("total_physical_memory")
    private int totalPhysicalMemory;
    @JsonProperty("total_physical_memory_unit")
    private MemoryUnit totalPhysicalMemoryUnit;
    @JsonProperty("available_physical_memory")
    private int availablePhysicalMemory;
    @JsonProperty("available_physical_memory_unit")
    private MemoryUnit availablePhysicalMemoryUnit;
    @JsonProperty("memory_load")
    private int memoryLoad;
}

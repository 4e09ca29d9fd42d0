/*
 * Pairs a thin client's details with a UUID string in a mutable Lombok data class with accessors,
 * equality and both constructors.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1.samples;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ThinClientDetailsAndUuidDto {
    private ThinClientDetailsDto thinClientDetailsDto;
    private String uuid;
}

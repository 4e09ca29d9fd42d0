/*
 * Wraps a list of details-and-UUID pairs in one mutable object, so the whole list travels as a
 * single value.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1.samples;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ThinClientDetailsAndUuidListDto {
    private List<ThinClientDetailsAndUuidDto> detailsAndUuids;
}

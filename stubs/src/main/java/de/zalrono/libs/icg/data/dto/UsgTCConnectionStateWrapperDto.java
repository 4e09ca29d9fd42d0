/*
 * Stand-in for the maker's ICG data library (de.zalrono.libs.icg.data), which no public registry
 * serves: only the members that this program calls.
 */
package de.zalrono.libs.icg.data.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Device connection states reported by one connector process. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UsgTCConnectionStateWrapperDto {

    private String connectorProcessId;
    private List<TCConnectionStateDto> tcConnectionStates;
}

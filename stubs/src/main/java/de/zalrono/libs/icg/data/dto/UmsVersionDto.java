/*
 * Stand-in for the maker's ICG data library (de.zalrono.libs.icg.data), which no public registry
 * serves: only the members that this program calls.
 */
package de.zalrono.libs.icg.data.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The version of the connected UMS. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UmsVersionDto {

    private String umsversion;
}

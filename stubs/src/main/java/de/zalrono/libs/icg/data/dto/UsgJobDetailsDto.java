/*
 * Stand-in for the maker's ICG data library (de.zalrono.libs.icg.data), which no public registry
 * serves: only the members that this program calls.
 */
package de.zalrono.libs.icg.data.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A scheduled job of a UMS; plannedExecutionTime is in epoch milliseconds. */
@Data
@NoArgsConstructor
public class UsgJobDetailsDto {

    private String jobId;
    private Long plannedExecutionTime;
    private String umsProcessId;
}

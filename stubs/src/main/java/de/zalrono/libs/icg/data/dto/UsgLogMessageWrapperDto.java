/*
 * Stand-in for the maker's ICG data library (de.zalrono.libs.icg.data), which no public registry
 * serves: only the members that this program calls.
 */
package de.zalrono.libs.icg.data.dto;

import de.zalrono.unifiedlogging.api.dto.CreateLogMessageDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Log messages for unified logging. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UsgLogMessageWrapperDto {

    private List<CreateLogMessageDto> logMessages;
}

/*
 * Stand-in for the maker's ICG data library (de.zalrono.libs.icg.data), which no public registry
 * serves: only the members that this program calls.
 */
package de.zalrono.libs.icg.data.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import de.zalrono.ums.unifiedprotocol.data.dto.CommandDto;
import de.zalrono.ums.unifiedprotocol.data.dto.CommandWrapperDto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A device command queued for the UMS: a request (wrapped with its connector info) or a response.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UsgCommandTransferDto {

    private CommandWrapperDto commandWrapperDto;
    private CommandDto commandDto;

    /** The unit id of the wrapped command. */
    @JsonIgnore
    public String getUnitId() {
        return commandWrapperDto != null ? commandWrapperDto.getCommandDto().getUnitId() : commandDto.getUnitId();
    }
}

/*
 * Stand-in for the maker's ICG data library (de.zalrono.libs.icg.data), which no public registry
 * serves: only the members that this program calls.
 */
package de.zalrono.libs.icg.data.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Request (auth header, unit id, request data) or reply (status code, data) of a relayed call. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UsgGenericWrapperDto {

    private String authHeader;
    private String unitId;
    private String requestData;
    private String responseStatusCode;
    private String responseData;
}

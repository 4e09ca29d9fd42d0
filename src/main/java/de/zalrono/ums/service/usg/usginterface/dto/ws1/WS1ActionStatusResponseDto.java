/*
 * Binds a response that reports total, accepted and failed item counts together with an array of
 * fault entries.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class WS1ActionStatusResponseDto {

    /**
     * The counts are kept as strings, so they must be parsed before any arithmetic.
     */
    @JsonProperty("total_count")
    private String totalCount;

    @JsonProperty("accepted_count")
    private String acceptedCount;

    @JsonProperty("failed_count")
    private String failedCount;

    @JsonProperty("faults")
    private WS1ActionStatusResponseFaults[] ws1ActionStatusResponseFaults;

}

package de.zalrono.ums.service.usg.usginterface.dto.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.zalrono.ums.service.usg.usginterface.constants.CheckStatus;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A simple DTO to show the current status.
 *
 */
@AllArgsConstructor
public class CheckStatusDto {

    /**
     * Calculated service status.
     */
    @JsonProperty("status")
    @Getter
    private CheckStatus status;

}

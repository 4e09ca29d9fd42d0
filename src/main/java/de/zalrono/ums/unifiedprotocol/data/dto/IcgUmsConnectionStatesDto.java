/*
 * Immutable record pairing a process id with its UMS connection entries.
 */
package de.zalrono.ums.unifiedprotocol.data.dto;

import java.util.List;

public record IcgUmsConnectionStatesDto(String icgProcessId, List<UmsConnectionsDto> connectedUms) {

}

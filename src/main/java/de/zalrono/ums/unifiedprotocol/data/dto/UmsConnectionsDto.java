package de.zalrono.ums.unifiedprotocol.data.dto;

/**
 * Represents connection states (ICG and UnifiedProtocol) of a UMS.
 *
 */
public record UmsConnectionsDto(String umsProcessId, IcgUmsConnectionState legacyIcgConnectionState,
                                IcgUmsConnectionState unifiedProtocolConnectionState) {

}

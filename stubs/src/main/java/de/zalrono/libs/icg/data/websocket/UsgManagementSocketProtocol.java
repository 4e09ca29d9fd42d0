/*
 * Stand-in for the maker's ICG data library (de.zalrono.libs.icg.data), which no public registry
 * serves: only the members that this program calls.
 */
package de.zalrono.libs.icg.data.websocket;

/** Subprotocols of the management websocket. */
public enum UsgManagementSocketProtocol {
    ICG_MANAGEMENT_PROTOCOL_V1("icg-management-protocol.v1"),
    ICG_MANAGEMENT_PROTOCOL_V2("icg-management-protocol.v2");

    private final String protocolString;

    UsgManagementSocketProtocol(String protocolString) {
        this.protocolString = protocolString;
    }

    public String getProtocolString() {
        return protocolString;
    }

    /** True for the V2 subprotocol; false for V1 or when none was negotiated (null or ""). */
    public static boolean isProtocolV2(String acceptedProtocol) {
        return ICG_MANAGEMENT_PROTOCOL_V2.protocolString.equalsIgnoreCase(acceptedProtocol);
    }
}

/*
 * Stand-in for the maker's ICG data library (de.zalrono.libs.icg.data), which no public registry
 * serves: only the members that this program calls.
 */
package de.zalrono.libs.icg.data.websocket;

import de.zalrono.libs.icg.data.dto.UsgManagementCommandDto;
import de.zalrono.ums.unifiedprotocol.data.utils.CommandPayloadJSONUtil;
import de.zalrono.ums.unifiedprotocol.data.utils.PayloadJsonParserException;

/** Writes a management command as one JSON message (the payload as base64). */
public final class UsgManagementCommandMapper {

    private UsgManagementCommandMapper() {
    }

    public static byte[] dtoToByteMessage(UsgManagementCommandDto dto) throws PayloadJsonParserException {
        return CommandPayloadJSONUtil.getPayloadToJSONAsBytes(dto);
    }
}

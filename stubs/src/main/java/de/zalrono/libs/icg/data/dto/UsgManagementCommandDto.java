/*
 * Stand-in for the maker's ICG data library (de.zalrono.libs.icg.data), which no public registry
 * serves: only the members that this program calls.
 */
package de.zalrono.libs.icg.data.dto;

import de.zalrono.libs.icg.data.UsgManagementCommand;
import de.zalrono.libs.icg.data.constants.UsgManagementCommandStatus;
import de.zalrono.ums.unifiedprotocol.data.utils.CommandPayloadJSONUtil;
import de.zalrono.ums.unifiedprotocol.data.utils.PayloadJsonParserException;

import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One management command or its reply: the reply carries the id of the command it answers. The
 * payload is raw bytes, or JSON written and read with the conventions of CommandPayloadJSONUtil.
 */
@Data
@NoArgsConstructor
public class UsgManagementCommandDto {

    private String id;
    private UsgManagementCommand command;
    private UsgManagementCommandStatus status;
    private String statusMessage;
    private byte[] payload;

    public static Builder builder() {
        return new Builder();
    }

    /** The JSON payload read as the given type. */
    public <T> T getJsonPayloadAsObject(Class<T> type) {
        try {
            return CommandPayloadJSONUtil.getJSONtoClass(payload, type);
        } catch (PayloadJsonParserException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static class Builder {

        private final UsgManagementCommandDto dto = new UsgManagementCommandDto();

        /** Sets the command and gives it a fresh id. */
        public Builder createCommand(UsgManagementCommand command) {
            dto.setId(UUID.randomUUID().toString());
            dto.setCommand(command);
            return this;
        }

        public <T> Builder attachJsonPayload(T payloadObject) {
            try {
                dto.setPayload(CommandPayloadJSONUtil.getPayloadToJSONAsBytes(payloadObject));
            } catch (PayloadJsonParserException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
            return this;
        }

        public Builder attachPayload(byte[] payload) {
            dto.setPayload(payload);
            return this;
        }

        public UsgManagementCommandDto build() {
            return dto;
        }
    }
}

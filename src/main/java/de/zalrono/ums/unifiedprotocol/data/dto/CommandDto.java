/*
 * Immutable command message for the device protocol, read and written by Jackson through its
 * Lombok builder. The builder also offers shortcuts that start a request or response from an
 * existing command by copying its id, unit id and command name. Payloads are appended in segments:
 * each segment is a serialized PayloadDef header followed by its raw bytes, and length tracks the
 * total byte count of all segments.
 */
package de.zalrono.ums.unifiedprotocol.data.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import de.zalrono.ums.unifiedprotocol.data.utils.CommandPayloadJSONUtil;
import de.zalrono.ums.unifiedprotocol.data.utils.PayloadJsonParserException;
import de.zalrono.ums.unifiedprotocol.data.utils.payload.PayloadDef;
import de.zalrono.ums.unifiedprotocol.data.utils.payload.PayloadFormat;
import de.zalrono.ums.unifiedprotocol.data.utils.payload.PayloadType;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Builder(toBuilder = true)
@Getter
@EqualsAndHashCode
@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(builder = CommandDto.CommandDtoBuilder.class)
public final class CommandDto {

    @JsonProperty("id")
    @NonNull
    private final String id;

    @JsonProperty("type")
    @NonNull
    private final CommandType type;

    @JsonProperty("command")
    @NonNull
    private final String command;

    @JsonProperty("unitid")
    @NonNull
    private final String unitId;

    @JsonProperty("status")
    private final CommandStatus status;

    @JsonProperty("state")
    private final CommandState state;

    @JsonProperty("reason")
    private final String reason;

    @JsonProperty("compalg")
    private final String compalg;

    /**
     * A primitive long, so it defaults to 0 and is always written to JSON, because NON_NULL never
     * drops it; attachPayload sets it to the payload's total size, header bytes included.
     */
    @JsonProperty("length")
    private final long length;

    /**
     * Holds every attached segment back to back; each PayloadDef header gives its format, type and
     * data length.
     */
    @JsonProperty("payload")
    @ToString.Exclude
    private final byte[] payload;

    @JsonIgnore
    public CommandName getCommandName() {
        return CommandName.fromString(this.command);
    }

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class CommandDtoBuilder {

        private static final Logger logger = LoggerFactory.getLogger(CommandDtoBuilder.class);

        /**
         * Converts the object to bytes with CommandPayloadJSONUtil and hands them to the
         * byte-array overload; a null object or a failed conversion leaves the builder unchanged
         * apart from an error log.
         */
        public <T> CommandDtoBuilder attachPayload(PayloadFormat format, PayloadType payloadType, T payloadObject) {
            if (payloadObject == null) {
                return this;
            }

            try {
                byte[] payloadData = CommandPayloadJSONUtil.getPayloadToJSONAsBytes(payloadObject);
                attachPayload(format, payloadType, payloadData);
            } catch (PayloadJsonParserException e) {
                logger.error("Could not attach payload, mapping to JSON failed!");
            }

            return this;
        }

        /**
         * Appends one segment after any existing payload. Example: an existing 10-byte payload, a
         * 20-byte header and 5 data bytes give a 35-byte array, with the header at offset 10, the
         * data at offset 30 and length set to 35.
         */
        public CommandDtoBuilder attachPayload(PayloadFormat format, PayloadType payloadType, byte[] payloadData) {
            if (payloadData == null) {
                return this;
            }

            // The header is given the data length before it is serialized, so it records how many
            // bytes follow it.
            final PayloadDef payloadDef = new PayloadDef(format, payloadType, 0);
            payloadDef.setLength(payloadData.length);
            try {
                final byte[] binaryDef = CommandPayloadJSONUtil.getPayloadToJSONAsBytes(payloadDef);

                final int payloadLength;
                final byte[] result;
                int offset = 0;
                if (this.payload != null) {
                    payloadLength = this.payload.length + binaryDef.length + payloadData.length;
                    result = new byte[payloadLength];
                    System.arraycopy(this.payload, 0, result, 0, this.payload.length);
                    offset = this.payload.length;
                } else {
                    payloadLength = binaryDef.length + payloadData.length;
                    result = new byte[payloadLength];
                }

                System.arraycopy(binaryDef, 0, result, offset, binaryDef.length);
                System.arraycopy(payloadData, 0, result, offset + binaryDef.length, payloadData.length);

                this.payload = result;
                // Overwrites any length set earlier with the new total, counting headers and
                // earlier segments.
                this.length = payloadLength;
            } catch (PayloadJsonParserException e) {
                // On failure neither payload nor length is changed.
                logger.error("Could not attach payload, mapping to JSON failed!");
            }

            return this;
        }

        public CommandDtoBuilder createBasicResponse(CommandDto requestDto) {
            // Only id, unit id and command are copied; status, state, reason and payload keep
            // whatever this builder already holds.
            return setBasicFieldsInternal(requestDto)
                    .type(CommandType.UMS_DEVICE_RESPONSE);
        }

        public CommandDtoBuilder createErrorResponse(CommandDto requestDto, CommandState state, String reason) {
            return setBasicFieldsInternal(requestDto)
                    .type(CommandType.UMS_DEVICE_RESPONSE)
                    .status(CommandStatus.FAILED)
                    .state(state)
                    .reason(reason);
        }

        public CommandDtoBuilder createAcknowledgeResponse(CommandDto requestDto) {
            return setBasicFieldsInternal(requestDto)
                    .type(CommandType.UMS_DEVICE_RESPONSE)
                    .status(CommandStatus.SUCCESS)
                    .state(CommandState.RECEIVED);
        }

        public CommandDtoBuilder createExecutionResponse(CommandDto requestDto) {
            return setBasicFieldsInternal(requestDto)
                    .type(CommandType.UMS_DEVICE_RESPONSE)
                    .status(CommandStatus.SUCCESS)
                    .state(CommandState.EXECUTED);
        }

        /**
         * Create a basic request for a device
         */
        public CommandDtoBuilder createBasicRequest(CommandDto commandDto) {
            return setBasicFieldsInternal(commandDto)
                    .type(CommandType.UMS_DEVICE_REQUEST);
        }

        /**
         * Copies id, unit id and command from the given command
         */
        private CommandDtoBuilder setBasicFieldsInternal(CommandDto commandDto) {
            // requestDto must not be null; the copied fields are non-null because the constructor
            // checks them.
            this.id = commandDto.getId();
            this.unitId = commandDto.getUnitId();
            this.command = commandDto.getCommand();
            return this;
        }
    }
}

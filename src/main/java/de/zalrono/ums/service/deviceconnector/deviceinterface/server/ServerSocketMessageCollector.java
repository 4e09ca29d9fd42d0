/*
 * Rebuilds one device message from binary parts. The leading JSON header is read by
 * Binary2JSONParser, which returns how many brackets are still open. Once that count reaches zero,
 * every further byte is treated as payload. On the last part, Jackson turns the header into a
 * CommandDto, the payload is attached, and the state is reset so the same instance can serve the
 * next message.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.zalrono.ums.unifiedprotocol.data.dto.CommandDto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.socket.BinaryMessage;

public class ServerSocketMessageCollector {

	private StringBuilder commandHeaderJson;
	/**
	 * This counts header brackets that are still open across parts. Zero together with a non-empty
	 * header means the header is complete.
	 */
	private int remainingJsonHeaderBrackets;
	private int counter = 1;
	private ByteArrayOutputStream outputStream;
	private final ObjectMapper mapper;

	private static final Log log = LogFactory.getLog(ServerSocketMessageCollector.class);

	public ServerSocketMessageCollector(ObjectMapper mapper) {
		this.mapper = mapper;
		commandHeaderJson = new StringBuilder();
		remainingJsonHeaderBrackets = 0;
		outputStream = new ByteArrayOutputStream();
	}

	/**
	 * This must set the same initial state as the constructor, because one collector is reused for
	 * successive messages of a session.
	 */
	private void reset() {
		commandHeaderJson = new StringBuilder();
		remainingJsonHeaderBrackets = 0;
		outputStream = new ByteArrayOutputStream();
		counter = 1;
	}

	public Optional<CommandDto> collectAndProcess(BinaryMessage message) throws IOException {
		ByteBuffer bytes = message.getPayload();
		// if jsonHeaderBrackets = 0 and json is not empty, header is already complete
		// and we can skip parsing
		if (commandHeaderJson.length() == 0 || remainingJsonHeaderBrackets > 0) {
			// The previous count is passed back in, so a header split over several parts continues
			// where the last part stopped.
			remainingJsonHeaderBrackets = Binary2JSONParser.parse(commandHeaderJson, bytes, remainingJsonHeaderBrackets);
		}
		// This relies on the parser leaving the buffer position just after the header bytes it
		// consumed, so only the bytes that follow the header are copied.
		if (remainingJsonHeaderBrackets == 0 && bytes.remaining() > 0) {
			byte[] payloadBytes = new byte[bytes.remaining()];
			bytes.get(payloadBytes, 0, bytes.remaining());
			outputStream.write(payloadBytes);
		}
		Optional<CommandDto.CommandDtoBuilder> commandDtoBuilder = Optional.empty();
		if (message.isLast()) {
			if (remainingJsonHeaderBrackets == 0) {
				// A malformed header makes readValue throw. The exception then leaves before reset
				// is reached, and the handler discards this collector instead.
				commandDtoBuilder = Optional.of(mapper.readValue(commandHeaderJson.toString(), CommandDto.class))
						.map(commandDto -> commandDto.toBuilder());
				log.debug("\nGot new command from device with header:" + commandHeaderJson.toString());
				if (commandDtoBuilder.isPresent()) {
					commandDtoBuilder.get().payload(outputStream.toByteArray());
					if (log.isDebugEnabled()) {
						log.debug("\n... and with payload: " + new String(commandDtoBuilder.get().build().getPayload()));
					}
				} else {
					log.error("Parsing Error: Payload could not be set because header is incomplete");
				}
			} else {
				// The method returns empty in this case, and the handler reacts by sending the
				// PARSEERROR status.
				log.error("Parsing Error: Got last message but header is incomplete");
			}
			// The state is reset after every last part, whether or not a command was built.
			this.reset();
		}
		return commandDtoBuilder.map(cmdBuilder -> cmdBuilder.build());
	}
}

/*
 * Logs each command exchanged with a connector process at info level. When debug is enabled, it
 * also logs the payload as UTF-8 text. A payload marked with a compression algorithm other than
 * none is decompressed first; if that fails, a warning is logged and the raw bytes are used.
 */
package de.zalrono.ums.log.logger;

import de.zalrono.ums.unifiedprotocol.data.dto.CommandDto;
import de.zalrono.ums.unifiedprotocol.data.utils.CompressionAlg;
import de.zalrono.ums.unifiedprotocol.data.utils.CompressionService;

import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class CommunicationLog {
    private static final Log communicationLogger = LogFactory.getLog(CommunicationLog.class);

    public void logCommunication(String connectorProcessId, CommandDto commandDto) {
        communicationLogger.info(connectorProcessId + " | " + commandDto.toString());
        // This check skips decompressing and decoding the payload when the debug text would be
        // discarded anyway.
        if (communicationLogger.isDebugEnabled()) {
            if (commandDto.getPayload() != null && commandDto.getPayload().length > 0) {
                byte[] loggableBytes;
                final String compalg = commandDto.getCompalg();
                // A blank or missing compalg, or the none algorithm name, means the payload is
                // logged exactly as it arrived.
                if (StringUtils.hasText(compalg) && !compalg.equals(CompressionAlg.NONE.getAlgorithmName())) {
                    try {
                        loggableBytes = CompressionService.decompressWithAutoDetection(commandDto.getPayload());
                    } catch (Exception e) {
                        // fall back to logging the raw payload
                        communicationLogger.warn(String.format("Could not decompress payload for command with id %s", commandDto.getId()));
                        loggableBytes = commandDto.getPayload();
                    }
                } else {
                    loggableBytes = commandDto.getPayload();
                }
                // Bytes that are not valid UTF-8 appear as replacement characters.
                communicationLogger.debug(new String(loggableBytes, StandardCharsets.UTF_8));
            }
        }
    }
}

/*
 * Writes the header fields of a STOMP message at trace level and the payload size at debug level.
 * Decoding the BSON payload to JSON is done only when trace logging is active.
 */
package de.zalrono.ums.service.usg.usginterface.utils;

import de.zalrono.ums.service.usg.usginterface.messages.BsonMessage;
import de.zalrono.ums.service.usg.usginterface.messages.UsgStompHeaders;

import org.slf4j.Logger;

public class LoggingUtils {


    private LoggingUtils() {
        //to prevent initialisations
    }

    public static void logMessage(Logger logger, UsgStompHeaders usgStompHeaders, byte[] bytes) {
        logger.trace("Message with recipient: '{}'", usgStompHeaders.getRecipient());
        logger.trace("Message with origin: '{}'", usgStompHeaders.getOrigin());
        logger.trace("Message with dateCreated: '{}'", usgStompHeaders.getDateCreated());
        logger.trace("Message with version: '{}'", usgStompHeaders.getUsgVersion());
        logger.trace("Message with endpoint: '{}'", usgStompHeaders.getEndpoint());
        logger.trace("Message with usgId: '{}'", usgStompHeaders.getUsgId());

        // bytes must not be null, because its length is read here regardless of log level.
        logger.debug("Message with binary payload length: '{}'", bytes.length);

        // The guard skips parsing the payload entirely when trace output would be discarded, so no
        // decoding work is done at lower log levels.
        if (logger.isTraceEnabled()) {
            BsonMessage bsonMessage = JsonUtils.bsonMessageFromByteArray(bytes);
            logger.trace("Message with dtoInJsonFormat: {}", bsonMessage.getDtoInJsonFormat());
        }
    }
}

/*
 * Checked exception that the payload JSON helpers and the stream parser throw when they cannot
 * parse or write JSON.
 */
package de.zalrono.ums.unifiedprotocol.data.utils;

public class PayloadJsonParserException extends Exception {

    public PayloadJsonParserException() {
    }

    public PayloadJsonParserException(String message) {
        super(message);
    }

    public PayloadJsonParserException(String message, Throwable cause) {
        super(message, cause);
    }

    public PayloadJsonParserException(Throwable cause) {
        super(cause);
    }

}

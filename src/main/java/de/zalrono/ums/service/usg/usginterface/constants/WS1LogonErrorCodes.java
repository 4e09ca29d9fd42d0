package de.zalrono.ums.service.usg.usginterface.constants;

/**
 * Error codes for a failed WS1 logon.
 *
 */
public enum WS1LogonErrorCodes {
    // enumeration constants;
    AUTHENTICATION_ERROR("201"),
    /**
     * Ids are strings, so compare them with equals rather than as numbers.
     */
    ICG_CONNECTION_ERROR("101");

    String errorId;

    WS1LogonErrorCodes(String errorId) {
        this.errorId = errorId;
    }

    public String getErrorId() {
        return errorId;
    }
}

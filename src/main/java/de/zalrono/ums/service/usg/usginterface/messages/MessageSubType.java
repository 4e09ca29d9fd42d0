/*
 * Maps each message sub type to its endpoint string and back. The forward direction returns the
 * string stored in the constant. The reverse direction switches over string constants and falls
 * back to INVALID, so a null or unknown endpoint never raises an error. For each of the fourteen
 * constants, the two directions agree.
 */
package de.zalrono.ums.service.usg.usginterface.messages;

public enum MessageSubType {
    INVALID("invalid"),
    COMMAND("command"),
    COMMAND_ICG_CANCELED("command-icg-canceled"),
    LOGOUT("logout"),
    DEVELOP("develop"),
    STATUS("status"),
    PORTFORWARD("portforward"),
    USER_ADMIN("user"),
    FIRST_AUTH("first-auth"),
    FIRST_AUTH_RESPONSE("first-auth-response"),
    CONFIGURATION("configuration"),
    FILE("file"),
    ERROR("error"),
    WS1_COMMAND("ws1-command"),
    ;

    /**
     * These strings repeat the enum arguments because switch case labels must be compile-time
     * constants, and an enum instance's field is not one. A new sub type needs its enum entry, a
     * constant here and a case below, all with the same text.
     */
    private static final String INVALID_ENDPOINT = "invalid";
    private static final String COMMAND_ENDPOINT = "command";
    private static final String COMMAND_ICG_CANCELED_ENDPOINT = "command-icg-canceled";
    private static final String LOGOUT_ENDPOINT = "logout";
    private static final String DEVELOP_ENDPOINT = "develop";
    private static final String STATUS_ENDPOINT = "status";
    private static final String PORTFORWARD_ENDPOINT = "portforward";
    private static final String USER_ADMIN_ENDPOINT = "user";
    private static final String FIRST_AUTH_ENDPOINT = "first-auth";
    private static final String FIRST_AUTH_RESPONSE_ENDPOINT = "first-auth-response";
    private static final String CONFIGURATION_ENDPOINT = "configuration";
    private static final String FILE_ENDPOINT = "file";
    private static final String ERROR_ENDPOINT = "error";
    private static final String WS1_COMMAND_ENDPOINT = "ws1-command";

    private String endpoint;

    MessageSubType(final String endpoint) {
        this.endpoint = endpoint;
    }

    public String getEndpoint() {
        return this.endpoint;
    }

    /**
     * A null argument throws NullPointerException, because it is dereferenced directly; otherwise
     * the result equals messageSubType.getEndpoint().
     */
    public static String getEndPointBasedOnType(final MessageSubType messageSubType) {
        return messageSubType.getEndpoint();
    }

    /**
     * Matching is exact and case-sensitive: "first-auth" gives FIRST_AUTH, while "First-Auth", ""
     * or null give INVALID. INVALID is both the preset result and the default branch, so a caller
     * cannot tell an explicit "invalid" endpoint from an unknown one.
     */
    public static MessageSubType getTypeBasedOnEndpoint(final String endpoint) {
        MessageSubType result = INVALID;
        if (endpoint != null) {
            switch (endpoint) {
                case DEVELOP_ENDPOINT:
                    result = DEVELOP;
                    break;
                case LOGOUT_ENDPOINT:
                    result = LOGOUT;
                    break;
                case STATUS_ENDPOINT:
                    result = STATUS;
                    break;
                case COMMAND_ENDPOINT:
                    result = COMMAND;
                    break;
                case COMMAND_ICG_CANCELED_ENDPOINT:
                    result = COMMAND_ICG_CANCELED;
                    break;
                case PORTFORWARD_ENDPOINT:
                    result = PORTFORWARD;
                    break;
                case USER_ADMIN_ENDPOINT:
                    result = USER_ADMIN;
                    break;
                case FIRST_AUTH_ENDPOINT:
                    result = FIRST_AUTH;
                    break;
                case FIRST_AUTH_RESPONSE_ENDPOINT:
                    result = FIRST_AUTH_RESPONSE;
                    break;
                case CONFIGURATION_ENDPOINT:
                    result = CONFIGURATION;
                    break;
                case INVALID_ENDPOINT:
                    result = INVALID;
                    break;
                case FILE_ENDPOINT:
                    result = FILE;
                    break;
                case ERROR_ENDPOINT:
                    result = ERROR;
                    break;
                case WS1_COMMAND_ENDPOINT:
                	result = WS1_COMMAND;
                	break;
                default:
                    result = INVALID;
            }
        }
        return result;
    }

}

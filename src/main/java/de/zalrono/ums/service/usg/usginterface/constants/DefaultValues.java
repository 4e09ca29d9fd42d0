/*
 * Holds shared constants as public static final fields: account names and passwords for service
 * and test users, default identifiers, network addresses, payload file names, intervals, buffer
 * sizes and digest settings. The class has no methods and no instance state, so callers read the
 * values directly. Because every value is a compile-time constant, Java copies it into each class
 * that uses it, so a changed value reaches only code compiled against the new class.
 */
package de.zalrono.ums.service.usg.usginterface.constants;

public class DefaultValues {

    public static final String USG_USER = "usg-user";
    public static final String UMS_USER = "ums";

    /**
     * This is the plain one-time password constant; the TEST_ variants below follow a numbered
     * scheme instead.
     */
    public static final String UMS_ONE_TIME_PASSWORD = "ums-one-time-password";

    /**
     * Prefix for the numbered test one-time passwords. The two constants below append a digit to
     * it and are folded at compile time, so editing this prefix changes both.
     */
    public static final String TEST_UMS_ONE_TIME_PASSWORD_TEMPLATE = "test-ums-one-time-password-";
    public static final String TEST_UMS_ONE_TIME_PASSWORD_1 = TEST_UMS_ONE_TIME_PASSWORD_TEMPLATE + "1";
    public static final String TEST_UMS_ONE_TIME_PASSWORD_2 = TEST_UMS_ONE_TIME_PASSWORD_TEMPLATE + "2";

    public static final String TC_ONE_TIME_PASSWORD = "tcotp";
    public static final String TC_MULTIPLE_TIME_PASSWORD = "tcmtp";

    public static final String TEST_TC_ONE_TIME_PASSWORD_1 = "test-tc-one-time-password-1";
    public static final String TEST_TC_ONE_TIME_PASSWORD_2 = "test-tc-one-time-password-2";

    /**
     * This value uses underscores, unlike the hyphenated one-time password values above, so code
     * that matches it must use exactly this form.
     */
    public static final String TEST_TC_MULTIPLE_TIME_PASSWORD_1 = "test_tc_multiple_time_password_1";

    public static final String TEST_TC_USER_1 = "TEST_TC_USER_1";
    public static final String TEST_TC_USER_2 = "TEST_TC_USER_2";

    /**
     * The two names differ only in their final digit, which keeps the two users distinct.
     */
    public static final String TEST_UMS_USER_PROVIDED_USER_NAME_1 = "test-ums-user-provided-user-name-1";
    public static final String TEST_UMS_USER_PROVIDED_USER_NAME_2 = "test-ums-user-provided-user-name-2";

    public static final String TEST_UMS_USER = "test-ums-user";
    /**
     * This name uses underscores, while the neighbouring user names use hyphens.
     */
    public static final String TEST_UMS_USER_BOOT_STRAPPED_BUT_NEVER_USED = "test_ums_user_boot_strapped_but_never_used";

    /**
     * Each of these user names is a separate string, so anything keyed by user name keeps the
     * accounts apart; giving two constants the same value would merge them.
     */
    public static final String TEST_UMS_USER_OPEN_CLOSE_CONNECTION = "test-ums-user-open-close-connection";
    public static final String TEST_TC_USER = "test-tc-user";
    /**
     * Unlike the other test names, this value is a phrase with a capital letter and a space rather
     * than a hyphenated identifier.
     */
    public static final String TEST_FIRST_AUTH_RESPONSE_USER = "Created User";
    public static final String TEST_TC_USER_OPEN_CLOSE_CONNECTION = "test-tc-user-open-close-connection";
    public static final String TEST_TC_USER_ONLY_CONNECTION = "test-tc-user-only-connection";
    public static final String TEST_USER_WITHOUT_AUTHORITY = "test-user-without-authority-1";
    public static final String TEST_USER_WITH_UMS_AUTHORITY_TO_REMOVE = "test-user-with-ums-authority-to-remove";
    public static final String TEST_USER_IS_ENABLED = "test-user-is-enabled";

    public static final String DEFAULT_PASSWORD = "password";
    public static final String DEFAULT_KEYSTORE_PASSWORD = "<KEYSTORE_PASSWORD>";
    public static final String DEFAULT_TRUSTSTORE_PASSWORD = "<TRUSTSTORE_PASSWORD>";
    /**
     * DEFAULT_DEVICE_ID is written as six colon-separated hexadecimal byte pairs, whereas the
     * hardware address and command id are short plain strings.
     */
    public static final String DEFAULT_HARDWARE_ADDRESS = "hw0001";
    public static final String DEFAULT_COMMAND_ID = "id0001";
    public static final String DEFAULT_DEVICE_ID = "12:34:56:78:90:ab";

    public static final String LOCALHOST_INET_ADDRESS = "127.0.0.1";
    public static final String PRODUCTION_INET_ADDRESS = "192.168.178.50";
    public static final String CONTINUOUS_INTEGRATION_INET_ADDRESS = "172.30.234.20";
    public static final String DEVELOP_INTEGRATION_INET_ADDRESS = "192.168.178.56";
    public static final String MAURIZIO_INET_ADDRESS = "192.168.178.53";


    /**
     * These are bare file names without a directory. The sizes in the constant names are only
     * labels, and nothing here checks them against the files.
     */
    public static final String PAYLOAD_FILE_10MB = "getSettingsFromDb.json";
    public static final String PAYLOAD_FILE_22KB = "enterprise.jpg";
    public static final String PAYLOAD_FILE_2B = "getSettingsFromDbSmall.json";


    /**
     * Interval to send status update messages in seconds.
     */
    public static final int STATUS_UPDATE_INTERVAL = 300;

    /**
     * Tolerated heartbeat interval time on incoming heartbeat messages in
     * millisecond.
     */
    public static final long INCOMING_HEARTBEAT_INTERVAL = 25000;

    /**
     * Interval of sending heartbeat messages to the UMS in millisecond.
     */
    public static final long OUTGOING_HEARTBEAT_INTERVAL = 25000;

    /**
     * Update interval for file transfer meta data.
     */
    public static final int FILE_TRANSFER_META_DATA_UPDATE_INTERVAL = 900;

    /**
     * Remove temporary file transfer data interval.
     */
    public static final int TEMP_FILE_DATA_DELETE_INTERVAL = 900;

    /**
     * Default size of the buffer used for the VNC streaming.
     */
    public static final int VNC_ALLOCATED_SIZE = 500 * 1024;

    /**
     * Buffer size used on stream processing.
     */
    public static final int STREAM_BUFFER = 1024;

    /**
     * The maximum size of a websocket message.
     */
    public static final int WEBSOCKET_MESSAGE_SIZE = 65536;

    /**
     * Algorithm used to calculate the fingerprint.
     */
    public static final String MESSAGE_DIGEST_ALGORITHM = "SHA-256";

    /**
     * Number of bytes for random tokens.
     */
    public static final int RANDOM_TOKEN_MAX_LENGTH = 16;

    /**
     * Name to store session identifier to authentication object.
     */
    public static final String SESSION_ID_ATTRIBUTE = "SESSION_ID_ATTR";
}

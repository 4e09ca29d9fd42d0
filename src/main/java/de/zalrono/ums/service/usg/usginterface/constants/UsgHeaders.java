/*
 * Gathers string constants for header names covering file transfer metadata, permitted users, API
 * version, provided user and device identifiers, one-time passwords and private key length.
 */
package de.zalrono.ums.service.usg.usginterface.constants;

public class UsgHeaders {

    public static final String FILE_NAME = "File-Name";
    public static final String FILE_EXTENSION = "File-Extension";
    /**
     * The value mixes case ("Md5-File-hash") and is kept as written.
     */
    public static final String MD5_FILE_HASH = "Md5-File-hash";

    public static final String PERMITTED_USERS = "permitted-users";

    public static final String REST_API_VERSION = "rest-api-version";

    public static final String PROVIDED_UMS_USER_NAME = "providedUmsUserName";

    public static final String PROVIDED_TC_USER_NAME = "providedTcUserName";

    public static final String PROVIDED_DEVICE_ID = "providedDeviceId";

    public static final String ONE_TIME_PASSWORD = "oneTimePassword";

    public static final String PRIVATE_KEY_LENGTH = "privKeyLength";

}

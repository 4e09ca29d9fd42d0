package de.zalrono.ums.service.usg.usginterface.dto.rest;

import de.zalrono.ums.service.usg.usginterface.utils.JsonUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Credentials to access USG.
 *
 */
public class UserCredentialsDto {

    /** The logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(UserCredentialsDto.class);

    /** The user name. */
    private String userName;

    /** The password. */
    private String password;

    /** The authorities as string. */
    private List<String> authoritiesAsString;

    /**
     * Default constructor to support conversion of JSON string into object.
     */
    protected UserCredentialsDto() {
    }

    /**
     * Instantiates a new user credentials.
     *
     * @param credentialsAsJsonString
     *            JSON string containing the user name and password.
     */
    public UserCredentialsDto(String credentialsAsJsonString) {
        // Only userName and password are copied, so authoritiesAsString stays null. On a parse
        // failure both fields are null and no exception reaches the caller.
        UserCredentialsDto dto = this.parseJson(credentialsAsJsonString);
        this.userName = dto.getUserName();
        this.password = dto.getPassword();
    }

    /**
     * Instantiates a new user credentials.
     *
     * @param userName
     *            the user name
     * @param password
     *            the password
     * @param authoritiesAsString
     *            the authorities as a String list
     */
    public UserCredentialsDto(String userName, String password, List<String> authoritiesAsString) {
        this.userName = userName;
        this.password = password;
        this.authoritiesAsString = authoritiesAsString;
    }

    /**
     * Returns the user name.
     *
     * @return user name
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Returns the password.
     *
     * @return password
     */
    public String getPassword() {
        return password;
    }

    /**
     * The only setter, so the password is the only field that can change after construction.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public List<String> getAuthoritiesAsString() {
        return authoritiesAsString;
    }

    /**
     * Converts the JSON string containing a user name and password into an
     * object.
     *
     * @param json the json
     * @return UserCredentials, or an empty object when the creating the object
     *         fails
     */
    private UserCredentialsDto parseJson(String json) {
        // Returned unchanged when parsing throws, so the caller gets an object with null fields
        // rather than an exception.
        UserCredentialsDto result = new UserCredentialsDto();
        try {
            result = JsonUtils.jsonStringToObject(json, UserCredentialsDto.class);
        } catch (Exception e) {
            LOGGER.error("Failed to parse 'UserCredentials' from JSON.", e);
        }
        return result;
    }

    /**
     * Converts this object into a JSON string.
     *
     * @return JSON string, or a default string "{}" when converting the object
     *         into JSON fails.
     */
    public String toJson() {
        // The error is logged and "{}" is returned, so callers cannot tell a failure from an empty
        // object. The serialized form includes every field Jackson picks up, including the
        // password.
        String result = "{}";
        try {
            result = JsonUtils.objectToJsonString(this);
        } catch (Exception e) {
            LOGGER.error("Failed to convert 'UserCredentials' to JSON.", e);
        }
        return result;
    }
}

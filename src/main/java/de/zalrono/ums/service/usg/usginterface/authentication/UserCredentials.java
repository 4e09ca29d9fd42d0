/*
 * Holds a username, a password and a list of authority strings, shared by the client and UMS
 * credential subclasses through its protected fields. Only the two getters expose values, and
 * toString masks the password.
 */
package de.zalrono.ums.service.usg.usginterface.authentication;

import de.zalrono.ums.service.usg.usginterface.dto.rest.UserCredentialsDto;

import java.util.List;

public abstract class UserCredentials {
    protected String username;
    protected String password;
    protected List<String> authoritiesAsString;

    public UserCredentials() {
    }

    public UserCredentials(String username, String password, List<String> authoritiesAsString) {
        this.username = username;
        this.password = password;
        this.authoritiesAsString = authoritiesAsString;
    }

    /**
     * Copies only name and password from the DTO, so authoritiesAsString stays null after this
     * constructor.
     */
    public UserCredentials(UserCredentialsDto userCredentialsDto) {
        this.username = userCredentialsDto.getUserName();
        this.password = userCredentialsDto.getPassword();
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        // The password stays out of logs and messages
        return "userName: " + this.getUsername() + ", password: [PROTECTED]";
    }
}

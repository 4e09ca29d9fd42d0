/*
 * Credentials that also carry a usgId, which is fixed at construction and read back through
 * getUsgId.
 */
package de.zalrono.ums.service.usg.usginterface.authentication;

import java.util.List;

public class UserCredentialsUMS extends UserCredentials {

    private final String usgId;

    public UserCredentialsUMS(String username, String password, List<String> authoritiesAsString, String usgId) {
        super(username, password, authoritiesAsString);
        this.usgId = usgId;
    }

    public String getUsgId() {
        return usgId;
    }
}

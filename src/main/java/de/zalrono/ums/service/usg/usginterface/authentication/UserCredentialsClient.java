/*
 * Credentials built either from explicit values or from a REST credentials DTO; it adds no state,
 * only passing each constructor's arguments to the base class.
 */
package de.zalrono.ums.service.usg.usginterface.authentication;

import de.zalrono.ums.service.usg.usginterface.dto.rest.UserCredentialsDto;

import java.util.List;

public class UserCredentialsClient extends UserCredentials {


    public UserCredentialsClient(String username, String password, List<String> authoritiesAsString) {
        super(username, password, authoritiesAsString);
    }

    public UserCredentialsClient(UserCredentialsDto userCredentialsDto) {
        super(userCredentialsDto);
    }

}

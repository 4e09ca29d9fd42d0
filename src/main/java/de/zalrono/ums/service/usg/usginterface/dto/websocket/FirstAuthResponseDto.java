package de.zalrono.ums.service.usg.usginterface.dto.websocket;

import de.zalrono.ums.service.usg.usginterface.dto.rest.UserCredentialsDto;

import java.util.List;

/**
 * Credentials sent back to a FirstAuth device, together with the one time password of the request.
 *
 * We send back newly generated credentials that will be used by the TR to authenticate against the IGEL Cloud Gateway
 *
 * @see FirstAuthRequestDto
 */
public class FirstAuthResponseDto extends UserCredentialsDto {
    private String oneTimePassword;

    public String getOneTimePassword() {
        return oneTimePassword;
    }



    public FirstAuthResponseDto() {
        super();
    }

    /**
     * The oldOneTimePassword argument is stored as oneTimePassword, returning the request's
     * password; user, password and authorities go to the superclass constructor.
     */
    public FirstAuthResponseDto(String user, String password, String oldOneTimePassword, List<String> authoritiesAsString) {
        super(user, password, authoritiesAsString);
        this.oneTimePassword = oldOneTimePassword;
    }


    public void setOneTimePassword(String oneTimePassword) {
        this.oneTimePassword = oneTimePassword;
    }
}

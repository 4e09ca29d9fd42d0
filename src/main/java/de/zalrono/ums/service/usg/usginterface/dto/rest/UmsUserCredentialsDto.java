package de.zalrono.ums.service.usg.usginterface.dto.rest;

import java.util.List;

public class UmsUserCredentialsDto extends UserCredentialsDto {

    /**
     * Exists only on this subclass; there is no setter, and it is set only by the four-argument
     * constructor.
     */
    private String usgId;

    // Default constructor used for JSON mapping.
    public UmsUserCredentialsDto() {
        super();
    }

    /**
     * Instantiates a new ums user credentials dto.
     * 
     * @param userName the user name
     * @param password the password
     * @param authoritiesAsString the authorities string list
     * @param usgId the usg id
     */
    public UmsUserCredentialsDto(String userName, String password, List<String> authoritiesAsString, String usgId) {
        // The parent keeps this authorities list reference as given.
        super(userName, password, authoritiesAsString);
        this.usgId = usgId;
    }

    /**
     * Gets the usg id.
     *
     * @return the usg id
     */
    public String getUsgId() {
        return usgId;
    }

}

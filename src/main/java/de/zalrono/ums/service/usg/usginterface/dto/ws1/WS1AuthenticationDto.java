/*
 * Binds the token endpoint's JSON answer. Keys not declared here are ignored instead of failing
 * the read, and a missing expires_in leaves the primitive at 0.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The answer of the WS1 token URL.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class WS1AuthenticationDto {

    @JsonProperty("access_token")
    private String accessToken;

    /** Seconds until the token expires. */
    @JsonProperty("expires_in")
    private long expiresIn;

    @JsonProperty("token_type")
    private String tokenType;

    @JsonProperty("scope")
    private String scope;
}

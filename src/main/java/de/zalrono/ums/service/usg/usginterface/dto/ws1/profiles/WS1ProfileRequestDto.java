/*
 * Carries the profile UUIDs to fetch, together with an access token, using the snake_case JSON
 * keys profile_uuids and access_token. Lombok supplies accessors and both constructors.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1.profiles;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class WS1ProfileRequestDto {
    /**
     * List of profile UUIDs
     */
    @JsonProperty("profile_uuids")
    private List<String> profileUuids;

    /**
     * Access token
     */
    @JsonProperty("access_token")
    private String accessToken;
}

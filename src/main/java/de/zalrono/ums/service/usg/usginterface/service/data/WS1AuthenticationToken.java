/*
 * Plain holder that its users fill; expireDateTime is not derived from expiresIn here, so both
 * must be set together.
 */
package de.zalrono.ums.service.usg.usginterface.service.data;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The cached WS1 access token and the time it expires.
 */
@Data
@NoArgsConstructor
public class WS1AuthenticationToken {

    private String accessToken;
    private long expiresIn;
    private String scope;
    private String tokenType;
    private LocalDateTime expireDateTime;
}

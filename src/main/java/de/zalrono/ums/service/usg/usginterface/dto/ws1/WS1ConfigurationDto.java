/*
 * Holds the WS1 connection settings as a mutable bean, with Lombok generating the no-argument
 * constructor, getters, setters, equals, hashCode and toString.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Data
@NoArgsConstructor
@Slf4j
public class WS1ConfigurationDto {
    /**
     * Primitive, so a new instance starts with false.
     */
    private boolean ws1Activated;
    private String deviceGatewayUrl;
    private String yatsUrl;
    private String clientId;
    private String clientSecret;
    private String awcmUrl;
    private String originApplicationId;
}

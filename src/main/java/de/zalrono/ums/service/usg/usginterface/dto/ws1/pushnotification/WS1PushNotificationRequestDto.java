/*
 * Carries a type number and origin identifiers that Jackson serializes under lowercase
 * run-together keys, buildable either empty through setters or in one call.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1.pushnotification;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class WS1PushNotificationRequestDto {

    @JsonProperty("type")
    private int type;

    @JsonProperty("originuuid")
    private String originUuid;

    @JsonProperty("originapplicationid")
    private String originApplicationId;
}

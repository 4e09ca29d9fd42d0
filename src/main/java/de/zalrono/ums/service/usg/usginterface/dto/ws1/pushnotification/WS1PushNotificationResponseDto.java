/*
 * Wraps the JSON messages array as a list of WS1MessageDto entries, each mapped by that class's
 * own annotations.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1.pushnotification;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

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
public class WS1PushNotificationResponseDto {

    /**
     * If the messages key is absent, the list stays null after deserialization.
     */
    @JsonProperty("messages")
    List<WS1MessageDto> messages;

}

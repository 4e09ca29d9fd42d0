/*
 * Holds one message entry that Jackson reads from or writes to JSON, mapping lowercase
 * run-together keys such as messageid onto camel-case fields.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1.pushnotification;

import com.fasterxml.jackson.annotation.JsonProperty;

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
public class WS1MessageDto {

    @JsonProperty("messageid")
    private String messageId;

    /**
     * Because type is a primitive int, a JSON entry with no type key deserializes to 0 rather than
     * null.
     */
    @JsonProperty("type")
    private int type;

    @JsonProperty("originuuid")
    private String originUuid;

    @JsonProperty("destinationuuid")
    private String destinationUuid;

    @JsonProperty("destinationapplicationid")
    private String destinationApplicationId;

    @JsonProperty("payload")
    private String payload;

}

/*
 * A Jackson-mapped bean pairing one command with a list of device identifiers, with Lombok
 * generating the accessors, equality and the no-argument constructor that Jackson needs.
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
public class WS1Message {

    @JsonProperty("Command")
    private WS1MessageCommand command;

    /**
     * The JSON key is Devices while the Java field is uuids, so renaming either side breaks the
     * mapping.
     */
    @JsonProperty("Devices")
    private List<String> uuids;
}

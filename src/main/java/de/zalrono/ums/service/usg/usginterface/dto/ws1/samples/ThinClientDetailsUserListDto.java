/*
 * Jackson data holder that maps the JSON "user_lists" array onto a list of
 * ThinClientDetailsUserDto, with Lombok generating accessors, equals/hashCode and both
 * constructors.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1.samples;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Represents the thin client user list details.
 */
@JsonRootName("user_list_samples")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ThinClientDetailsUserListDto {

    /**
     * When the "user_lists" key is absent, the list stays null rather than empty.
     */
    @JsonProperty("user_lists")
    private List<ThinClientDetailsUserDto> userDtoList;

}

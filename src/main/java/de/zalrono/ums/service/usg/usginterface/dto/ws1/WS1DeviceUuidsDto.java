/*
 * Wraps a list of device UUID strings; Lombok provides an empty constructor, a one-argument
 * constructor and accessors.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class WS1DeviceUuidsDto {

    private List<String> deviceUuids;

}

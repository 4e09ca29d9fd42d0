/*
 * Holds one IP address and its mask as strings for JSON binding, mapped to the snake_case keys
 * ip_address and ip_mask.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ThinClientDetailsAdapterIpAddressDto {

	@JsonProperty("ip_address")
	private String ipAddress;

	@JsonProperty("ip_mask")
	private String ipMask;

}

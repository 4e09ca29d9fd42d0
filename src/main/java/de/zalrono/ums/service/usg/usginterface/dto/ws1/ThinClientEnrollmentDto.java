/*
 * Carries one device's enrollment data as JSON. Each @JsonProperty pins a field to its snake_case
 * key. Lombok generates accessors, equals, hashCode, toString and both constructors, so Jackson
 * can build an instance empty and fill it through the setters.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes its parameters in field declaration order, so reordering fields
 * changes it.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ThinClientEnrollmentDto {

	@JsonProperty("udid")
	private String udid;

	@JsonProperty("customer_code")
	private String customerCode;

	@JsonProperty("device_type")
	private String deviceType;

	@JsonProperty("device_name")
	private String deviceName;

	@JsonProperty("asset_number")
	private String assetNumber;

	@JsonProperty("ownership_type")
	private WS1OwnershipType ownershipType;

	@JsonProperty("imei")
	private String imei;

	@JsonProperty("serial_number")
	private String serialNumber;

	@JsonProperty("operating_system_name")
	private String operatingSystemName;

	@JsonProperty("os_version")
	private String osVersion;

	@JsonProperty("model")
	private String model;

	@JsonProperty("manufacturer")
	private String manufacturer;

	/**
	 * A nested JSON object under this key becomes a WS1NotificationDto, and a missing key leaves
	 * the field null.
	 */
	@JsonProperty("notification")
	private WS1NotificationDto notification;

}

/*
 * Lists the payload formats a record header can name, with an UNKNOWN fallback for values it does
 * not recognise.
 */
package de.zalrono.ums.unifiedprotocol.data.utils.payload;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Model for mapping to the possible payload formats sent by the clients
 */
@SuppressWarnings({"SpellCheckingInspection", "unused"})
public enum PayloadFormat {
	// JSON uses these lowercase names. Through @JsonEnumDefaultValue, any other name read as JSON
	// becomes UNKNOWN.
	@JsonProperty("vlist")
	VLIST,
	@JsonProperty("json")
	JSON,
	@JsonProperty("license")
	LICENSE,
	@JsonProperty("pki")
	PKI,
	@JsonProperty("log")
	LOG,
	@JsonProperty("svg")
	SVG,
	@JsonProperty("urlfile")
	URLFILE,
	@JsonProperty("zipfile")
	ZIPFILE,
	@JsonProperty("pem")
	PEM,
	@JsonEnumDefaultValue
	UNKNOWN;

	// Matches the constant's Java name, such as "VLIST", not the lowercase JSON name. Any name
	// that does not match gives UNKNOWN.
	public static PayloadFormat fromString(String value) {
		try {
			return PayloadFormat.valueOf(value);
		} catch (IllegalArgumentException e) {
			return UNKNOWN;
		}
	}
}

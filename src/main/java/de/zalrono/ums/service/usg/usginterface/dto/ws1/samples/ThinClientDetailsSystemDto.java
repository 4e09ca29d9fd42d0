/*
 * Maps one system sample from JSON. The OS version is split into major, minor and build integers,
 * and a separate string holds build_version.
 */
package de.zalrono.ums.service.usg.usginterface.dto.ws1.samples;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@JsonRootName("system_samples_v6")
public class ThinClientDetailsSystemDto {
    @JsonProperty("device_name")
    private String deviceName;
    @JsonProperty("product_name")
    private String productName;
    @JsonProperty("display_model")
    private String displayModel;
    /**
     * The three OS version parts and battery_level are primitives, so they become 0 when their
     * keys are missing from the JSON.
     */
    @JsonProperty("os_version_major")
    private int osVersionMajor;
    @JsonProperty("os_version_minor")
    private int osVersionMinor;
    @JsonProperty("os_version_build")
    private int osVersionBuild;
    @JsonProperty("build_version")
    private String buildVersion;
    @JsonProperty("hardware_identifier")
    private String hardwareIdentifier;
    @JsonProperty("battery_level")
    private double batteryLevel;
    @JsonProperty("serial_number")
    private String serialNumber;
}

/*
 * Lists the payload kinds with their JSON names, which Jackson uses both to read and to write
 * these values. UNKNOWN has no JSON name and is marked as the default. Jackson picks it for an
 * unrecognised name only when the mapper's READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE feature is
 * enabled; otherwise such a name fails to parse.
 */
package de.zalrono.ums.unifiedprotocol.data.utils.payload;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonProperty;

public enum PayloadType {
    @JsonProperty("app")
    APP,
    @JsonProperty("ui")
    UI,
    @JsonProperty("translation")
    TRANSLATION,
    @JsonProperty("setup.def")
    SETUPDEF,
    @JsonProperty("wums")
    WUMS,
    @JsonProperty("monochrome")
    MONOCHROME,
    @JsonProperty("settings")
    SETTINGS,
    @JsonProperty("deviceinfo")
    DEVICEINFO,
    @JsonProperty("filedef")
    FILEDEF,
    @JsonProperty("file")
    FILE,
    @JsonProperty("supportinfo")
    SUPPORTINFO,
    @JsonProperty("portforwardinginfo")
    PORTFORWARDINGINFO,

    @JsonProperty("licenseinfo")
    LICENSEINFO,

    @JsonProperty("genericcommand")
    GENERICCOMMAND,

    @JsonProperty("usecaseinfo")
    USECASEINFO,

    @JsonProperty("csr")
    CSR,

    @JsonProperty("libvirtdata")
    LIBVIRTDATA,

    @JsonProperty("libvirt")
    LIBVIRT,

    @JsonProperty("wolproxy")
    WOLPROXY,

    @JsonProperty("ibuserauth")
    IB_USERAUTH,

    @JsonProperty("ibuserauthresponse")
    IB_USERAUTHRESPONSE,

    @JsonProperty("ibpasswordchange")
    IB_PASSWORDCHANGE,

    @JsonProperty("ibpasswordchangeresult")
    IB_PASSWORDCHANGERESULT,

    @JsonProperty("assetinfo")
    ASSETINFO,

    @JsonProperty("assetinfoevents")
    ASSETINFOEVENTS,

    @JsonProperty("cacerts")
    CACERTS,

    @JsonProperty("cert")
    CERT,

    @JsonProperty("contextinfo")
    CONTEXTINFO,

    @JsonEnumDefaultValue
    UNKNOWN;

    /**
     * Matches constant names, not JSON names, and is case-sensitive: "SETUPDEF" gives SETUPDEF,
     * but "setup.def" or "app" gives UNKNOWN.
     */
    public static PayloadType fromString(final String value) {
        try {
            return valueOf(value);
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }

}

/*
 * Enumerates the encodings of a forwarded client certificate and maps a configured string onto one
 * of them.
 */
package de.zalrono.ums.service.deviceconnector.deviceinterface.config;

/**
 * Encoding of a client certificate forwarded in an HTTP header.
 */
public enum ClientCertEncodingType {

    /** URL-encoded, with a literal '+' (as an AWS load balancer sends it). */
    URL_AWS,
    /** Ordinary URL encoding. */
    URL_STANDARD,
    /** Raw PEM. */
    PLAIN;

    /**
     * Matches the name case-insensitively; null or an unknown name gives PLAIN, never null.
     */
    public static ClientCertEncodingType fromString(String value) {
        for (ClientCertEncodingType type : values()) {
            // The value is trimmed before the comparison, so " Url_Standard " gives URL_STANDARD.
            // A null value never matches, because equalsIgnoreCase(null) is false.
            if (type.name().equalsIgnoreCase(value == null ? null : value.trim())) {
                return type;
            }
        }
        return PLAIN;
    }
}

/*
 * Lists the feature names exchanged as JSON. Deserialization goes through fromValue, so an
 * unrecognised name becomes UNKOWN instead of failing.
 */
package de.zalrono.ums.service.usg.usginterface.dto.rest;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum SupportedUSGFeatures {

    APNS_CONNECT,
    GET_CONNECTED_TCS,
    PUBLIC_IP_DETECTION,
    CLIENT_AUTH,
    UMS_FEATURE_LIST,
    UPLOAD_USERS_VIA_REST,
    LIMIT_MAX_ICG_CONNECTIONS,
    INIT_REST_PORTFORWARDING,
    HASHED_PASSWORDS,
    MANAGEMENT_WS_CONNECTION_STATE,
    WS1_CONNECT,
    UPLOAD_CACERTS,
    UNIFIED_PROTOCOL,
    UNKOWN;

    /**
     * valueOf is case-sensitive, so "client_auth" also becomes UNKOWN; a null value makes valueOf
     * throw NullPointerException, which this catch does not handle.
     */
    @JsonCreator
    public static SupportedUSGFeatures fromValue(String value) {
        try {
            return SupportedUSGFeatures.valueOf(value);
        } catch (IllegalArgumentException e) {
            // unknown feature names are mapped to UNKOWN
            return UNKOWN;
        }
    }

}

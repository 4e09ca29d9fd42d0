/*
 * Feature names exchanged with UMS; Jackson deserializes them through fromValue, so a name not
 * declared here becomes UNKOWN instead of failing the whole message.
 */
package de.zalrono.ums.service.usg.usginterface.dto.websocket;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Features supported by UMS; unknown values are mapped to {@link #UNKOWN}.
 */
public enum UMSFeatures {
    IGNORE_UNKOWN_JSON_PROPERTIES,
    UPLOAD_USERS_VIA_REST,
    LIMIT_MAX_ICG_CONNECTIONS,
    REMOTE_SECURITY_LOGGING,
    HASHED_PASSWORDS,
    UNKOWN;

    private String value;

    @JsonCreator
    public static UMSFeatures fromValue(String value) {
        try {
            return UMSFeatures.valueOf(value);
        } catch (IllegalArgumentException ignored) {

        }
        return UNKOWN;
    }

}

/*
 * Maps each role to its authority name string and converts between lists of roles and one
 * semicolon-separated string. toAuthorityRoleList splits such a string and resolves each piece
 * through fromString, while asString joins role names with the same separator, so for known roles
 * the two undo each other. The string constants repeat the names of all roles except ROLE_TC_CERT
 * as compile-time constants.
 */
package de.zalrono.ums.service.usg.usginterface.authentication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Defines all authorities used as role. This authority roles are used in USG
 * and in UMS.
 *
 */
public enum AuthorityRole {

    AUTHORITY_ROLE_CONFIRMED_USER("ROLE_CONFIRMED_USER"),
    AUTHORITY_ROLE_CONSOLE("ROLE_CONSOLE"),
    AUTHORITY_ROLE_FIRST_AUTH_USER("ROLE_FIRST_AUTH_USER"),
    AUTHORITY_ROLE_FIRST_AUTH_MULTIPLE_USER("ROLE_FIRST_AUTH_MULTIPLE_USER"),
    AUTHORITY_ROLE_THIN_CLIENT("ROLE_THIN_CLIENT"),
    AUTHORITY_ROLE_UNIFIED_PROTOCOL_DEVICE("ROLE_UNIFIED_PROTOCOL_DEVICE"),
    AUTHORITY_ROLE_UMS("ROLE_UMS"),
    AUTHORITY_ROLE_UNIFIED_PROTOCOL_UMS("ROLE_UNIFIED_PROTOCOL_UMS"),
    AUTHORITY_ROLE_USG("ROLE_USG"),
    AUTHORITY_ROLE_TC_CERT("ROLE_TC_CERT");

    AuthorityRole(String authorityName) {
        this.authorityName = authorityName;
    }

    private String authorityName;

    public String getAuthorityName() {
        return authorityName;
    }

    /**
     * Scans all constants and ignores case, so "role_ums" gives AUTHORITY_ROLE_UMS; null input or
     * an unmatched name such as "ROLE_X" gives null.
     */
    public static AuthorityRole fromString(String text) {
        if (text != null) {
            for (AuthorityRole ar : AuthorityRole.values()) {
                if (text.equalsIgnoreCase(ar.getAuthorityName())) {
                    return ar;
                }
            }
        }
        return null;
    }

    /**
     * toAuthorityRoleList and asString both use this separator, so changing it changes the string
     * format in both directions; String.split reads it as a regular expression, where a semicolon
     * has no special meaning.
     */
    public static final String AUTHORITY_SEPARATOR = ";";

    // Constants for authorities defined as roles.
    public static final String AUTHORITY_ROLE_CONFIRMED_USER_NAME = "ROLE_CONFIRMED_USER";
    public static final String AUTHORITY_ROLE_CONSOLE_NAME = "ROLE_CONSOLE";
    public static final String AUTHORITY_ROLE_FIRST_AUTH_USER_NAME = "ROLE_FIRST_AUTH_USER";
    public static final String AUTHORITY_ROLE_FIRST_AUTH_MULTIPLE_USER_NAME = "ROLE_FIRST_AUTH_MULTIPLE_USER";
    public static final String AUTHORITY_ROLE_THIN_CLIENT_NAME = "ROLE_THIN_CLIENT";
    public static final String AUTHORITY_ROLE_UNIFIED_PROTOCOL_DEVICE_NAME = "ROLE_UNIFIED_PROTOCOL_DEVICE";
    public static final String AUTHORITY_ROLE_UMS_NAME = "ROLE_UMS";
    public static final String AUTHORITY_ROLE_UNIFIED_PROTOCOL_UMS_NAME = "ROLE_UNIFIED_PROTOCOL_UMS";
    public static final String AUTHORITY_ROLE_USG_NAME = "ROLE_USG";

    /**
     * Null input yields an empty list rather than null, and the names keep the order of the roles.
     */
    public static List<String> toStringList(List<AuthorityRole> authorities) {
        List<String> list = new ArrayList<>();
        if (authorities != null) {
            for (AuthorityRole authorityRole : authorities) {
                list.add(authorityRole.getAuthorityName());
            }
        }
        return list;
    }

    /**
     * For example, "ROLE_UMS;role_usg;FOO" yields [AUTHORITY_ROLE_UMS, AUTHORITY_ROLE_USG, null]:
     * unknown names stay as null entries instead of being dropped, and a null argument throws
     * NullPointerException at split.
     */
    public static List<AuthorityRole> toAuthorityRoleList(String authoritiesString) {
        List<AuthorityRole> authorityRoleList = new ArrayList<>();
        List<String> authorityStrings = Arrays.asList(authoritiesString.split(AUTHORITY_SEPARATOR));
        for (String authorityString : authorityStrings) {
            AuthorityRole role = AuthorityRole.fromString(authorityString);
            authorityRoleList.add(role);
        }
        return authorityRoleList;
    }

    /**
     * [AUTHORITY_ROLE_UMS, AUTHORITY_ROLE_USG] becomes "ROLE_UMS;ROLE_USG", and an empty list
     * gives an empty string; a null element throws when its name is read.
     */
    public static String asString(List<AuthorityRole> authorityRoleList) {
        return StringUtils.join(
                authorityRoleList.stream()
                        .map(a -> a.getAuthorityName())
                        .collect(Collectors.toList()),
                AUTHORITY_SEPARATOR);
    }
}

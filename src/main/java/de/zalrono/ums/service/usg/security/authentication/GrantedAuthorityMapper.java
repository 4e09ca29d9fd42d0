/*
 * Turns a stored authority name back into one of the authority classes in this package, either as
 * a new instance wrapped in Optional or as its Class object. Both methods recognize the same seven
 * names, and any other name yields Optional.empty or null.
 */
package de.zalrono.ums.service.usg.security.authentication;

import java.util.Optional;

import org.springframework.security.core.GrantedAuthority;

public class GrantedAuthorityMapper {

    public static Optional<GrantedAuthority> mapToObject(String authorityName){

        // Each call builds a new object, so two results for the same name are distinct objects. A
        // null name throws NullPointerException, because a switch on a String dereferences it.
        switch (authorityName) {
            case "ROLE_CONFIRMED_USER":
                return Optional.of(new ConfirmedUserAuthority());
            case "ROLE_FIRST_AUTH_USER":
                return Optional.of(new FirstAuthUserAuthority());
            case "ROLE_FIRST_AUTH_MULTIPLE_USER":
                return Optional.of(new FirstAuthUserMultipleAuthority());
            case "ROLE_THIN_CLIENT":
                return Optional.of(new ThinClientAuthority());
            case "ROLE_UMS":
                return Optional.of(new UmsAuthority());
            case "ROLE_USG":
                return Optional.of(new USGAuthority());
            case "ROLE_CONSOLE":
                return Optional.of(new ConsoleAuthority());
            default:
                return Optional.empty();
        }
    }

    public static Class<? extends GrantedAuthority> mapToClass(String authorityName){

        switch (authorityName) {
            case "ROLE_CONFIRMED_USER":
                return ConfirmedUserAuthority.class;
            case "ROLE_FIRST_AUTH_USER":
                return FirstAuthUserAuthority.class;
            case "ROLE_FIRST_AUTH_MULTIPLE_USER":
                return FirstAuthUserMultipleAuthority.class;
            case "ROLE_THIN_CLIENT":
                return ThinClientAuthority.class;
            case "ROLE_UMS":
                return UmsAuthority.class;
            case "ROLE_USG":
                return USGAuthority.class;
            case "ROLE_CONSOLE":
                return ConsoleAuthority.class;
            default:
                // Unknown names return null here rather than an empty Optional, so callers must
                // check the result before using it.
                return null;
        }
    }
}

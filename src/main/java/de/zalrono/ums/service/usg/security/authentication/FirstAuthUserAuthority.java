/*
 * Grants the first-auth-user role to Spring Security by returning the name of a static
 * AuthorityRole constant from getAuthority, whatever the instance.
 */
package de.zalrono.ums.service.usg.security.authentication;

import de.zalrono.ums.service.usg.usginterface.authentication.AuthorityRole;

import org.springframework.security.core.GrantedAuthority;

public class FirstAuthUserAuthority implements GrantedAuthority {
    public static final AuthorityRole role = AuthorityRole.AUTHORITY_ROLE_FIRST_AUTH_USER;

    @Override
    public String getAuthority() {
        return role.getAuthorityName();
    }
}

/*
 * Spring Security authority for the confirmed-user role, whose name getAuthority reads from a
 * static AuthorityRole constant, so every instance reports the same string.
 */
package de.zalrono.ums.service.usg.security.authentication;

import de.zalrono.ums.service.usg.usginterface.authentication.AuthorityRole;

import org.springframework.security.core.GrantedAuthority;

public class ConfirmedUserAuthority implements GrantedAuthority {
    public final static AuthorityRole role = AuthorityRole.AUTHORITY_ROLE_CONFIRMED_USER;

    @Override
    public String getAuthority() {
        return role.getAuthorityName();
    }
}

/*
 * Spring Security authority for the UMS role; getAuthority returns the name of its static
 * AuthorityRole, and the static instance field offers one shared object so callers need not create
 * new ones.
 */
package de.zalrono.ums.service.usg.security.authentication;

import de.zalrono.ums.service.usg.usginterface.authentication.AuthorityRole;

import org.springframework.security.core.GrantedAuthority;

public class UmsAuthority implements GrantedAuthority {
    public static final AuthorityRole role = AuthorityRole.AUTHORITY_ROLE_UMS;
    public static final UmsAuthority instance = new UmsAuthority();

    @Override
    public String getAuthority() {
        return role.getAuthorityName();
    }
}

/*
 * Spring Security authority for the USG role, whose name getAuthority takes from a private static
 * AuthorityRole constant shared by all instances.
 */
package de.zalrono.ums.service.usg.security.authentication;

import de.zalrono.ums.service.usg.usginterface.authentication.AuthorityRole;

import org.springframework.security.core.GrantedAuthority;

public class USGAuthority implements GrantedAuthority {
    private final static AuthorityRole role = AuthorityRole.AUTHORITY_ROLE_USG;

    @Override
    public String getAuthority() {
        return role.getAuthorityName();
    }
}

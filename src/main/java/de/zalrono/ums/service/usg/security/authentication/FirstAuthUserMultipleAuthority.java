/*
 * Spring Security authority for the first-auth multiple-user role; getAuthority reads the name
 * from the static AuthorityRole field, so all instances report the same string.
 */
package de.zalrono.ums.service.usg.security.authentication;

import de.zalrono.ums.service.usg.usginterface.authentication.AuthorityRole;

import org.springframework.security.core.GrantedAuthority;

public class FirstAuthUserMultipleAuthority implements GrantedAuthority {
    public final static AuthorityRole role = AuthorityRole.AUTHORITY_ROLE_FIRST_AUTH_MULTIPLE_USER;

    @Override
    public String getAuthority() {
        return role.getAuthorityName();
    }
}

/*
 * Spring Security authority for the console role: getAuthority returns the name of a static
 * AuthorityRole constant, which is identical for every instance.
 */
package de.zalrono.ums.service.usg.security.authentication;

import de.zalrono.ums.service.usg.usginterface.authentication.AuthorityRole;

import org.springframework.security.core.GrantedAuthority;

public class ConsoleAuthority implements GrantedAuthority {
    public static final AuthorityRole role = AuthorityRole.AUTHORITY_ROLE_CONSOLE;

    @Override
    public String getAuthority() {
        return role.getAuthorityName();
    }
}

/*
 * Spring Security authority for the unified-protocol UMS role; getAuthority returns the static
 * AuthorityRole's name, and instance provides a single shared object that callers can reuse
 * instead of constructing new ones.
 */
package de.zalrono.ums.service.usg.security.authentication;

import de.zalrono.ums.service.usg.usginterface.authentication.AuthorityRole;

import org.springframework.security.core.GrantedAuthority;

public class UnifiedProtocolUmsAuthority implements GrantedAuthority {
    public static final AuthorityRole role = AuthorityRole.AUTHORITY_ROLE_UNIFIED_PROTOCOL_UMS;
    public static final UnifiedProtocolUmsAuthority instance = new UnifiedProtocolUmsAuthority();

    @Override
    public String getAuthority() {
        return role.getAuthorityName();
    }
}

/*
 * Spring Security authority for unified-protocol devices: getAuthority yields the static
 * AuthorityRole's name, and instance is one shared object. Because equals is not overridden,
 * separately created objects compare unequal.
 */
package de.zalrono.ums.service.usg.security.authentication;

import de.zalrono.ums.service.usg.usginterface.authentication.AuthorityRole;

import org.springframework.security.core.GrantedAuthority;

public class UnifiedProtocolDeviceAuthority implements GrantedAuthority {
    public static final AuthorityRole role = AuthorityRole.AUTHORITY_ROLE_UNIFIED_PROTOCOL_DEVICE;
    public static final UnifiedProtocolDeviceAuthority instance = new UnifiedProtocolDeviceAuthority();

    @Override
    public String getAuthority() {
        return role.getAuthorityName();
    }
}

/*
 * Spring Security granted authority whose authority string is the name of the
 * AUTHORITY_ROLE_TC_CERT role.
 */
package de.zalrono.ums.service.deviceconnector.security.authentication;

import de.zalrono.ums.service.usg.usginterface.authentication.AuthorityRole;

import org.springframework.security.core.GrantedAuthority;

public class TcCertAuthority implements GrantedAuthority {

    public static final AuthorityRole role = AuthorityRole.AUTHORITY_ROLE_TC_CERT;
    /**
     * Shared instance, since getAuthority reads only static state and all objects behave alike.
     */
    public static final TcCertAuthority instance = new TcCertAuthority();

    public String getAuthority() {
        return role.getAuthorityName();
    }
}

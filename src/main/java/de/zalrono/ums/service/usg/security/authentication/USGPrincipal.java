package de.zalrono.ums.service.usg.security.authentication;

import de.zalrono.ums.service.usg.security.service.UserAdminService;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.stereotype.Component;

/**
 * Implements a standard Authentication Object that contains the User
 * Object loaded under username "usg-user".
 */
@Component
public class USGPrincipal extends UsernamePasswordAuthenticationToken {

    /**
     * Loads "usg-user" once, when the bean is built, so that user must exist then. The
     * two-argument Spring constructor leaves the token unauthenticated and without authorities.
     */
    @Autowired
    public USGPrincipal(UserAdminService userAdminService, SessionRegistry sessionRegistry) {
        super(new UserDetailsImpl(userAdminService.loadUserByUsername("usg-user")), null);
        // Registers a session for the USG user under a random id.
        sessionRegistry.registerNewSession(String.valueOf(UUID.randomUUID()), this.getPrincipal());
    }
}

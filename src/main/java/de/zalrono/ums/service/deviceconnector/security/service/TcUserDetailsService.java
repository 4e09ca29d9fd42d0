package de.zalrono.ums.service.deviceconnector.security.service;

import de.zalrono.ums.service.deviceconnector.security.authentication.TcCertAuthority;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Every certificate with a non-empty CN becomes a user holding the thin client certificate
 * authority. No lookup or password check happens here.
 */
public class TcUserDetailsService implements UserDetailsService {

    private static final Log log = LogFactory.getLog(TcUserDetailsService.class);

    /**
     * Creates a user for the CN of a received client certificate. The user gets the
     * thin client certificate authority.
     *
     * @param username the CN of the client certificate.
     * @return a user record (never <code>null</code>)
     * @throws UsernameNotFoundException if the username is null or empty
     */
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {

        // Only null and "" are rejected. A whitespace-only CN is accepted.
        if (username != null && !username.equals("")) {
            log.debug("Client certificate with CN (username) " + username + " received");

            return new User(
                    username,
                    "NONE", // No password valid!
                    AuthorityUtils.createAuthorityList(TcCertAuthority.instance.getAuthority()));

        } else {
            log.debug("Client certificate without CN (username) received");
            throw new UsernameNotFoundException("Invalid username");
        }
    }


}

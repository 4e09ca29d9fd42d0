/*
 * Marker interface adding nothing to Spring's UserDetailsService lookup by name.
 */
package de.zalrono.ums.service.usg.security.service;

import org.springframework.security.core.userdetails.UserDetailsService;

public interface IUnifiedProtocolUserService extends UserDetailsService {

}

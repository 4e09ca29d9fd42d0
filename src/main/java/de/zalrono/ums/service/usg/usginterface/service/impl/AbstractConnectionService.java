/*
 * Base class for connection services: it keeps the injected UserAdminService and lets subclasses
 * look up a user as an Optional.
 */
package de.zalrono.ums.service.usg.usginterface.service.impl;

import de.zalrono.ums.service.usg.security.service.UserAdminService;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public abstract class AbstractConnectionService {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractConnectionService.class);

	private final UserAdminService userAdminService;

	public AbstractConnectionService(UserAdminService userAdminService) {
		this.userAdminService = userAdminService;
	}

	/**
	 * A loaded user is wrapped in the Optional, while a null result or a UsernameNotFoundException
	 * gives an empty one; a miss is logged only at debug level.
	 */
	Optional<UserDetails> getUserDetails(String userName) {
		try {
			UserDetails userDetails = userAdminService.loadUserByUsername(userName);
			if (userDetails != null) {
				return Optional.of(userDetails);
			}
		} catch (UsernameNotFoundException e) {
			LOGGER.debug("No user with name {} found", userName);
		}
		return Optional.empty();
	}
}

/*
 * Adds the one production-specific account when the user store is bootstrapped. The configured
 * one-time password becomes a user with the first-authentication authorities, but only if no user
 * by that name exists yet. The constructor just passes its collaborators to the base class, which
 * owns the cache, the DAO, the lookup and the add method used here.
 */
package de.zalrono.ums.service.usg.security.repository.impl;

import de.zalrono.ums.service.usg.security.cache.dao.UserCacheDAO;
import de.zalrono.ums.service.usg.security.properties.USGProperties;
import de.zalrono.ums.service.usg.security.service.IUmsProcessIdsRegistry;

import javax.cache.Cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.util.StringUtils;

/**
 * The user store of production: no fixed accounts; users come from the UMS, which pairs with the
 * one-time password of the setting usg.ums-one-time-password.
 */
public class ProdUserCacheRepositoryImpl extends AbstractUserCacheRepository {

	private static final Logger LOGGER = LoggerFactory.getLogger(ProdUserCacheRepositoryImpl.class);

	public ProdUserCacheRepositoryImpl(USGProperties usgProperties, PasswordEncoder passwordEncoder, Cache<String, UserDetails> userDetailsCache,
		UserCacheDAO userCacheDAO, IUmsProcessIdsRegistry umsProcessIdsRegistry) {
		super(usgProperties, passwordEncoder, userDetailsCache, userCacheDAO, umsProcessIdsRegistry);
	}

	@Override
	protected void bootstrapEnvironmentSpecificUsers() {
		// A null or blank setting fails hasText below, so no account is created at all.
		String oneTimePassword = usgProperties.getUmsOneTimePassword();
		// Added once only, so that a consumed password stays consumed after a restart.
		if (StringUtils.hasText(oneTimePassword) && findUserByName(oneTimePassword) == null) {
			// The same value is passed twice, and the check above looks the user up by it as a
			// name, so the account's name is the password itself.
			addUserWithPlainPassword(FIRST_AUTHENTICATION_AUTHORITIES, oneTimePassword, oneTimePassword);
			LOGGER.info("UMS one-time password account added.");
		}
	}
}

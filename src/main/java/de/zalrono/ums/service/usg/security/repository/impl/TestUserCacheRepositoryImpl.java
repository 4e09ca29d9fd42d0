/*
 * Supplies the fixed set of users that the shared user cache repository logic registers when the
 * continuous_integration or local_integration profile is active. The constructor only forwards its
 * five collaborators to AbstractUserCacheRepository. The overridden hook then adds each user
 * through the inherited addUserWithPlainPassword, passing an authority set, a user name and a
 * password in plain form.
 */
package de.zalrono.ums.service.usg.security.repository.impl;

import de.zalrono.ums.service.usg.security.cache.dao.UserCacheDAO;
import de.zalrono.ums.service.usg.security.properties.USGProperties;
import de.zalrono.ums.service.usg.security.service.IUmsProcessIdsRegistry;

import java.util.Collections;

import javax.cache.Cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.password.PasswordEncoder;

@Profile({"continuous_integration", "local_integration"})
public class TestUserCacheRepositoryImpl extends AbstractUserCacheRepository {

	private static final Logger LOGGER = LoggerFactory.getLogger(TestUserCacheRepositoryImpl.class);

	@Autowired
	public TestUserCacheRepositoryImpl(USGProperties usgProperties, PasswordEncoder passwordEncoder, Cache<String, UserDetails> userDetailsCache,
		UserCacheDAO userCacheDAO, IUmsProcessIdsRegistry umsProcessIdsRegistry) {
		super(usgProperties, passwordEncoder, userDetailsCache, userCacheDAO, umsProcessIdsRegistry);
	}

	// Override of the base class hook that adds the environment specific users. Each call
	// registers one user, and the users are grouped by authority constant: first-authentication
	// users, first-authentication users with multiple authorities, UMS users, thin-client users
	// and users without any authority.
	@Override
	protected void bootstrapEnvironmentSpecificUsers() {

		// For the first-authentication users, the password is the same string as the user name.
		addUserWithPlainPassword(FIRST_AUTHENTICATION_AUTHORITIES, "test-ums-one-time-password-1", "test-ums-one-time-password-1");
		addUserWithPlainPassword(FIRST_AUTHENTICATION_AUTHORITIES, "test-ums-one-time-password-2", "test-ums-one-time-password-2");

		addUserWithPlainPassword(FIRST_AUTHENTICATION_AUTHORITIES, "test-tc-one-time-password-1", "test-tc-one-time-password-1");
		addUserWithPlainPassword(FIRST_AUTHENTICATION_AUTHORITIES, "test-tc-one-time-password-2", "test-tc-one-time-password-2");

		addUserWithPlainPassword(FIRST_AUTHENTICATION_AUTHORITIES, "ums-one-time-password", "ums-one-time-password");
		addUserWithPlainPassword(FIRST_AUTHENTICATION_AUTHORITIES, "tcotp", "tcotp");

		// This user gets FIRST_AUTHENTICATION_MULTIPLE_AUTHORITIES instead of
		// FIRST_AUTHENTICATION_AUTHORITIES.
		addUserWithPlainPassword(FIRST_AUTHENTICATION_MULTIPLE_AUTHORITIES, "test_tc_multiple_time_password_1", "test_tc_multiple_time_password_1");

		addUserWithPlainPassword(FIRST_AUTHENTICATION_MULTIPLE_AUTHORITIES, "tcmtp", "tcmtp");

		// Only this user gets UMS_AUTHORITIES rather than the confirmed UMS set.
		addUserWithPlainPassword(UMS_AUTHORITIES, "test-user-with-ums-authority-to-remove", "password");
		addUserWithPlainPassword(UMS_CONFIRMED_AUTHORITIES, "test-ums-user", "password");

		addUserWithPlainPassword(UMS_CONFIRMED_AUTHORITIES, "test_ums_user_boot_strapped_but_never_used", "password");
		addUserWithPlainPassword(UMS_CONFIRMED_AUTHORITIES, "test-ums-user-open-close-connection", "password");

		addUserWithPlainPassword(UMS_CONFIRMED_AUTHORITIES, "ums", "password");

		addUserWithPlainPassword(THINCLIENT_CONFIRMED_AUTHORITIES, "test-tc-user", "password");
		addUserWithPlainPassword(THINCLIENT_CONFIRMED_AUTHORITIES, "test-tc-user-open-close-connection", "password");
		addUserWithPlainPassword(THINCLIENT_CONFIRMED_AUTHORITIES, "test-tc-user-only-connection", "password");

		// An empty set gives these users no authority at all.
		addUserWithPlainPassword(Collections.emptySet(), "test-user-without-authority-1", "password");
		addUserWithPlainPassword(Collections.emptySet(), "test-user-is-enabled", "password");

		// Logged once, after every add above has been attempted.
		LOGGER.info("'Test' users bootstrapped.");
	}
}

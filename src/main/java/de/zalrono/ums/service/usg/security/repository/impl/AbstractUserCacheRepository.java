/*
 * Keeps users in a JCache Cache keyed by username and mirrors UMS users into the process-id
 * registry. bootstrapUsers runs once after injection: it writes usg-user with a random password,
 * then the subclass's accounts, then registers every UMS user the DAO returns. Authority and
 * expiry changes build a new UserDetailsImpl from the given details, modify it, and put it back
 * under the same name, replacing the cached entry.
 */
package de.zalrono.ums.service.usg.security.repository.impl;

import de.zalrono.ums.service.usg.security.authentication.ConfirmedUserAuthority;
import de.zalrono.ums.service.usg.security.authentication.FirstAuthUserAuthority;
import de.zalrono.ums.service.usg.security.authentication.FirstAuthUserMultipleAuthority;
import de.zalrono.ums.service.usg.security.authentication.ThinClientAuthority;
import de.zalrono.ums.service.usg.security.authentication.USGAuthority;
import de.zalrono.ums.service.usg.security.authentication.UmsAuthority;
import de.zalrono.ums.service.usg.security.authentication.UserDetailsImpl;
import de.zalrono.ums.service.usg.security.cache.dao.UserCacheDAO;
import de.zalrono.ums.service.usg.security.properties.USGProperties;
import de.zalrono.ums.service.usg.security.repository.UserCacheRepository;
import de.zalrono.ums.service.usg.security.service.IUmsProcessIdsRegistry;
import de.zalrono.ums.service.usg.usginterface.utils.RandomStringBuilder;

import jakarta.annotation.PostConstruct;

import java.util.Map;
import java.util.Set;

import javax.cache.Cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.util.StringUtils;

/**
 * The user store over the userDetailsCache. On start it creates the gateway's own account
 * (usg-user), the accounts of the environment, and registers every stored UMS user as a UMS
 * process id.
 */
public abstract class AbstractUserCacheRepository implements UserCacheRepository {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractUserCacheRepository.class);

	public static final String USG_USER_NAME = "usg-user";

	/**
	 * Fixed, immutable sets shared with subclasses. Set.of rejects duplicates, so in the
	 * two-element sets the authorities must differ under equals.
	 */
	protected static final Set<GrantedAuthority> FIRST_AUTHENTICATION_AUTHORITIES = Set.of(new FirstAuthUserAuthority());
	protected static final Set<GrantedAuthority> FIRST_AUTHENTICATION_MULTIPLE_AUTHORITIES = Set.of(new FirstAuthUserMultipleAuthority());
	protected static final Set<GrantedAuthority> UMS_AUTHORITIES = Set.of(new UmsAuthority());
	protected static final Set<GrantedAuthority> UMS_CONFIRMED_AUTHORITIES = Set.of(new UmsAuthority(), new ConfirmedUserAuthority());
	protected static final Set<GrantedAuthority> THINCLIENT_CONFIRMED_AUTHORITIES = Set.of(new ThinClientAuthority(), new ConfirmedUserAuthority());
	protected static final Set<GrantedAuthority> USG_AUTHORITIES = Set.of(new USGAuthority());

	protected final USGProperties usgProperties;
	private final PasswordEncoder passwordEncoder;
	private final Cache<String, UserDetails> userDetailsCache;
	private final UserCacheDAO userCacheDAO;
	private final IUmsProcessIdsRegistry umsProcessIdsRegistry;

	protected AbstractUserCacheRepository(USGProperties usgProperties, PasswordEncoder passwordEncoder, Cache<String, UserDetails> userDetailsCache,
		UserCacheDAO userCacheDAO, IUmsProcessIdsRegistry umsProcessIdsRegistry) {
		this.usgProperties = usgProperties;
		this.passwordEncoder = passwordEncoder;
		this.userDetailsCache = userDetailsCache;
		this.userCacheDAO = userCacheDAO;
		this.umsProcessIdsRegistry = umsProcessIdsRegistry;
	}

	@PostConstruct
	public void bootstrapUsers() {
		// A new random password is set on every start, so the previous usg-user password stops
		// working after a restart; the put overwrites any stored usg-user.
		addUserWithPlainPassword(USG_AUTHORITIES, USG_USER_NAME, RandomStringBuilder.createRandomTokenWithDefaultLength());
		bootstrapEnvironmentSpecificUsers();
		// Reads users from the DAO, not the cache, and registers each holder of UmsAuthority under
		// its username, the same name the handshake check compares with the certificate principal.
		userCacheDAO.getAll().stream()
			.filter(user -> UserDetailsImpl.hasAuthority(user, UmsAuthority.class))
			.forEach(user -> umsProcessIdsRegistry.addProcessIdToRegistry(user.getUsername()));
	}

	/** Adds the accounts that this environment starts with. */
	protected abstract void bootstrapEnvironmentSpecificUsers();

	/** The user, or null when there is none. */
	public UserDetails findUserByName(String username) {
		// Cache.get returns null for a key that is not present.
		return userDetailsCache.get(username);
	}

	@Override
	public PasswordEncoder getPasswordEncoder() {
		return passwordEncoder;
	}

	@Override
	public void putAllUsers(Map<String, ? extends UserDetails> users) {
		userDetailsCache.putAll(users);
	}

	@Override
	public boolean removeUser(String username) {
		// Checking first means a missing user reports false without touching the registry.
		if (findUserByName(username) == null) {
			return false;
		}
		userDetailsCache.remove(username);
		// The name is removed from the process-id registry whatever the user's authorities, so a
		// removed UMS user no longer passes the handshake check.
		umsProcessIdsRegistry.removeProcessIdFromRegistry(username);
		return true;
	}

	@Override
	public boolean addUserWithPlainPassword(Set<GrantedAuthority> authorities, String username, String plainPassword) {
		// Only a password with text is encoded; a null or whitespace-only password is stored
		// unchanged.
		String password = StringUtils.hasText(plainPassword) ? passwordEncoder.encode(plainPassword) : plainPassword;
		try {
			// put replaces any user with the same name, so this also resets an existing user's
			// password and authorities.
			userDetailsCache.put(username, new UserDetailsImpl(authorities, username, password, true));
			return true;
		} catch (RuntimeException e) {
			LOGGER.error("Could not add user '{}': {}", username, e.getLocalizedMessage());
			return false;
		}
	}

	@Override
	public <T extends GrantedAuthority> void removeAuthorityFromUser(UserDetails userDetails, Class<T> authority) {
		// Builds a UserDetailsImpl from the given details, changes it, and puts it under its
		// username, replacing the cached user; the process-id registry is not touched here.
		UserDetailsImpl user = new UserDetailsImpl(userDetails);
		user.removeAuthority(authority);
		userDetailsCache.put(user.getUsername(), user);
	}

	@Override
	public void addAuthorityToUser(UserDetails userDetails, GrantedAuthority authority) {
		// Follows the same build, modify and put pattern as removeAuthorityFromUser.
		UserDetailsImpl user = new UserDetailsImpl(userDetails);
		user.addAuthority(authority);
		userDetailsCache.put(user.getUsername(), user);
	}

	@Override
	public void setUserNonExpired(UserDetails userDetails, boolean nonExpired) {
		// Follows the same build, modify and put pattern, here for the non-expired flag.
		UserDetailsImpl user = new UserDetailsImpl(userDetails);
		user.setAccountNonExpired(nonExpired);
		userDetailsCache.put(user.getUsername(), user);
	}
}

/*
 * Implements user administration on top of a UserCacheRepository. An upload turns credential DTOs
 * into UserDetailsImpl objects: it maps authority strings through GrantedAuthorityMapper, encodes
 * or keeps each password depending on the command id, and stores all users with one putAllUsers
 * call. addUmsUser registers the name in the process id registry, adds a user with a random
 * password and then loads it back. Loading casts the repository to AbstractUserCacheRepository and
 * rejects missing or disabled users. The two counters are instance fields on this shared service
 * and are reset at the start of each upload.
 */
package de.zalrono.ums.service.usg.security.service.impl;

import de.zalrono.ums.service.usg.security.authentication.ConfirmedUserAuthority;
import de.zalrono.ums.service.usg.security.authentication.GrantedAuthorityMapper;
import de.zalrono.ums.service.usg.security.authentication.UmsAuthority;
import de.zalrono.ums.service.usg.security.authentication.UserDetailsImpl;
import de.zalrono.ums.service.usg.security.repository.UserCacheRepository;
import de.zalrono.ums.service.usg.security.repository.impl.AbstractUserCacheRepository;
import de.zalrono.ums.service.usg.security.service.IUmsProcessIdsRegistry;
import de.zalrono.ums.service.usg.security.service.UserAdminService;
import de.zalrono.ums.service.usg.usginterface.dto.rest.UserCredentialsDto;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.UserAdminRemoveUsersDto;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.UserAdminUploadUsersDto;
import de.zalrono.ums.service.usg.usginterface.utils.RandomStringBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class UserAdminServiceImpl implements UserAdminService {
	private static final Logger LOGGER = LoggerFactory.getLogger(UserAdminServiceImpl.class);
	private UserCacheRepository userCacheRepository;

	private final IUmsProcessIdsRegistry umsProcessIdsRegistry;

	@Autowired
	public UserAdminServiceImpl(UserCacheRepository userCacheRepository, IUmsProcessIdsRegistry umsProcessIdsRegistry) {
		this.userCacheRepository = userCacheRepository;
		this.umsProcessIdsRegistry = umsProcessIdsRegistry;
	}

	/**
	 * Counts authority strings that mapped successfully across all users of the last upload, not
	 * users.
	 */
	private int addUserOKCount = 0;

	@Override
	public int getAddUserOKCount() {
		return addUserOKCount;
	}

	/**
	 * Counts authority strings that the mapper could not resolve in the last upload. Unlike
	 * addUserOKCount, this field is package-private.
	 */
	int addUserFailedCount = 0;

	@Override
	public int getAddUserFailedCount() {
		return addUserFailedCount;
	}

	@Override
	public void uploadUsers(UserAdminUploadUsersDto dto) {
		List<UserCredentialsDto> userCredentials = dto.getUserCredentialsAuthorities();
		// Reset here, so both getters report only the upload that is running or ran last.
		addUserOKCount = 0;
		addUserFailedCount = 0;
		// Keyed by user name, so a later entry with the same name in one upload replaces the
		// earlier one.
		Map<String, UserDetailsImpl> mapUserNameDetails = new HashMap<>();
		for (UserCredentialsDto userCredentialsDto : userCredentials) {
			String username = userCredentialsDto.getUserName();
			String password = userCredentialsDto.getPassword();
			List<String> authorities = userCredentialsDto.getAuthoritiesAsString();
			Set<GrantedAuthority> grantedAuthorities = new HashSet<>();

			for (String authority : authorities) {
				// An unknown authority string is skipped and counted as failed, but the user is
				// still added with the remaining authorities, possibly none. Example: authorities
				// X and Y with X unknown give OK 1 and failed 1.
				GrantedAuthority grantedAuthority = GrantedAuthorityMapper.mapToObject(authority).orElse(null);
				if (grantedAuthority == null) {
					LOGGER.error("Cannot extract authority from {}. Consider to add authority to GrantedAuthorityFactory.", authority);
					addUserFailedCount++;
					continue;
				}

				grantedAuthorities.add(grantedAuthority);
				addUserOKCount++;
			}

			// Add user and password
			String encodedPassword;
			// A null or blank password skips the switch and is stored as given.
			if (StringUtils.hasText(password)) {

				// UPLOAD_USERS encodes the plain password with the repository's encoder.
				// UPLOAD_USERS_HASHED and any other command id store the value unchanged.
				switch (dto.getCommandId()) {
					case UPLOAD_USERS -> encodedPassword = userCacheRepository.getPasswordEncoder().encode(password);
					case UPLOAD_USERS_HASHED -> encodedPassword = password;
					default -> encodedPassword = password;
				}
			} else {
				encodedPassword = password;
			}

			UserDetailsImpl userDetails = new UserDetailsImpl(grantedAuthorities, username, encodedPassword, true);
			mapUserNameDetails.put(userDetails.getUsername(), userDetails);
			LOGGER.debug("User {} prepared for insertion to UserRepository", userDetails.getUsername());
		}
		// A single bulk write after every entry is prepared; nothing reaches the repository inside
		// the loop.
		userCacheRepository.putAllUsers(mapUserNameDetails);

		LOGGER.debug("{} user(s) inserted to UserRepository", mapUserNameDetails.size());
		// The number logged is the count of mapped authorities, which can differ from the user
		// count logged above.
		LOGGER.info("{} new credentials added", addUserOKCount);

		if (addUserFailedCount > 0) {
			LOGGER.error("{} new credentials could not be added", addUserFailedCount);
		}
	}

	@Override
	public int removeUsers(UserAdminRemoveUsersDto dto) {
		// A null dto or a null name list logs an error and returns 0, while an empty list returns
		// 0 without logging.
		List<String> usernames = null;
		int numRemovedUsers = 0;
		if (dto != null) {
			usernames = dto.getUsernames();
		}
		if (usernames != null) {
			for (String username : usernames) {
				// Only names that the repository reports as removed are counted, so unknown names
				// leave the count unchanged.
				boolean success = userCacheRepository.removeUser(username);
				if (success) {
					numRemovedUsers++;
				}
			}
		} else {
			LOGGER.error("Cannot delete user null");
		}

		return numRemovedUsers;
	}

	@Override
	public String addUmsUser(String userName) {
		String result = null;
		// The name is registered before the add, so it stays in the registry even when the add
		// below is refused.
		umsProcessIdsRegistry.addProcessIdToRegistry(userName);
		// Every UMS user gets both UmsAuthority and ConfirmedUserAuthority.
		Set<GrantedAuthority> authorities = Stream.of(new UmsAuthority(), new ConfirmedUserAuthority()).collect(Collectors.toSet());
		String generatedPassword = RandomStringBuilder.createRandomTokenWithDefaultLength();
		// If the new user cannot be found or is disabled, loadUserByUsername throws
		// UsernameNotFoundException out of this method. Only a false result from the repository
		// yields null.
		if (userCacheRepository.addUserWithPlainPassword(authorities, userName, generatedPassword) && loadUserByUsername(userName) != null) {
			result = generatedPassword;
		}
		return result;
	}

	@Override
	public <T extends GrantedAuthority> void removeAuthorityFromUser(UserDetails userDetails, Class<T> authority) {
		userCacheRepository.removeAuthorityFromUser(userDetails, authority);
	}

	@Override
	public void addAuthorityToUser(UserDetails userDetails, GrantedAuthority authority) {
		userCacheRepository.addAuthorityToUser(userDetails, authority);
	}

	@Override
	public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
		UserDetails userDetails = getUserDetails(username);

		if (userDetails != null) {
			logUserDetails(userDetails);

			if (userDetails.isEnabled()) {
				return userDetails;
			} else {
				throw new UsernameNotFoundException("User '" + username + "' found, but is disabled!");
			}
		}

		throw new UsernameNotFoundException("User '" + username + "' NOT found.");
	}

	private UserDetails getUserDetails(String username) {
		UserDetails userDetails = null;

		try {
			// The cast requires the injected repository to extend AbstractUserCacheRepository.
			// Only InvalidDataAccessApiUsageException is caught here.
			userDetails = ((AbstractUserCacheRepository) userCacheRepository).findUserByName(username);
		} catch (InvalidDataAccessApiUsageException e) {
			// Do not rethrow exception; the lookup yields null instead.
			// A cache access failure is treated as user not found.
			LOGGER.warn("Unable to get user details from cache!");
		}

		return userDetails;
	}

	@Override
	public void setUserNonExpired(UserDetails userDetails, boolean nonExpired) {
		userCacheRepository.setUserNonExpired(userDetails, nonExpired);
	}

	private void logUserDetails(UserDetails userDetails) {
		// The debug line shows account flags but never the password.
		LOGGER.debug("Username: '{}', enabled: '{}', nonExpired: '{}', nonLocked: '{}', credentials nonExpired: '{}', ", userDetails.getUsername(),
				userDetails.isEnabled(), userDetails.isAccountNonExpired(), userDetails.isAccountNonLocked(), userDetails.isCredentialsNonExpired());

		// Authorities go to trace level, one line per authority.
		userDetails.getAuthorities().stream().forEach(
				grantedAuthority -> LOGGER.trace("Username: '{}', authority: '{}'", userDetails.getUsername(), grantedAuthority.getAuthority()));
	}

	@Override
	public UserCacheRepository getUserCacheRepository() {
		// Hands out the repository itself, which gives callers direct access that bypasses this
		// service.
		return userCacheRepository;
	}
}

/*
 * Contract for managing cached users: bulk upload and removal, creating a UMS user with a
 * generated password, changing authorities and the non-expired flag, and loading a user by name
 * through the inherited UserDetailsService method.
 */
package de.zalrono.ums.service.usg.security.service;

import de.zalrono.ums.service.usg.security.repository.UserCacheRepository;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.UserAdminRemoveUsersDto;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.UserAdminUploadUsersDto;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * Manages users and allows authority or nonExpired manipulation of users.
 */
public interface UserAdminService extends UserDetailsService {
	<T extends GrantedAuthority> void removeAuthorityFromUser(UserDetails userDetails, Class<T> authority);

	void addAuthorityToUser(UserDetails userDetails, GrantedAuthority authority);

	void uploadUsers(UserAdminUploadUsersDto dto);

	void setUserNonExpired(UserDetails userDetails, boolean val);

	/**
	 * Returns how many of the named users were actually removed.
	 */
	int removeUsers(UserAdminRemoveUsersDto dto);

	/**
	 * Returns the generated password, or null when the repository refused the user.
	 */
	String addUmsUser(String username);

	/**
	 * In UserAdminServiceImpl, this counts authority strings mapped during the last uploadUsers
	 * call, not users.
	 */
	int getAddUserOKCount();

	int getAddUserFailedCount();

	UserCacheRepository getUserCacheRepository();
}

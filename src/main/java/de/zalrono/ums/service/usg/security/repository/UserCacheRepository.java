/*
 * Defines how users are stored, removed and changed. The change methods take a UserDetails and
 * store the modified user under the same name.
 */
package de.zalrono.ums.service.usg.security.repository;

import java.util.Map;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * The user store: users in the userDetailsCache, written through to the database.
 */
public interface UserCacheRepository {

    /**
     * Lets callers prepare passwords in the store's own encoding before they call putAllUsers.
     */
    PasswordEncoder getPasswordEncoder();

    /** Stores users whose passwords are already prepared. */
    void putAllUsers(Map<String, ? extends UserDetails> users);

    /** True when the user existed and was removed. */
    boolean removeUser(String username);

    /** Stores the user with the encoded password; false when that failed. */
    boolean addUserWithPlainPassword(Set<GrantedAuthority> authorities, String username, String plainPassword);

    <T extends GrantedAuthority> void removeAuthorityFromUser(UserDetails userDetails, Class<T> authority);

    void addAuthorityToUser(UserDetails userDetails, GrantedAuthority authority);

    void setUserNonExpired(UserDetails userDetails, boolean nonExpired);
}

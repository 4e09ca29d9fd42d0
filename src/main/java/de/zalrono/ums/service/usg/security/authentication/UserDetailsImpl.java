package de.zalrono.ums.service.usg.security.authentication;

import java.util.HashSet;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Standard Implementation of Spring´s {@link org.springframework.security.core.userdetails.UserDetails} as authenticated User Object
 */
public class UserDetailsImpl implements UserDetails {

    private String password;
    private String name;
    private Set<GrantedAuthority> authorities;

    private boolean accountNonExpired;
    private boolean accountNonLocked;
    private boolean credentialsNonExpired;

    /**
     * Static utility method to check if a {@code UserDetails} object has an Authority.
     *
     * @param u    The {@code UserDetails} object to check.
     * @param type The Type that is to be checked.
     * @param <T>  The Authority-Type that is to be checked.
     * @return {@code true} if the {@code UserDetails} object has that authority, {@code false} if not.
     */
    public static <T extends GrantedAuthority> boolean hasAuthority(UserDetails u, Class<T> type) {
        for (GrantedAuthority a : u.getAuthorities()) {
            if (type.isInstance(a)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the given set, so later changes to the caller's set do not reach this user. One flag
     * sets all three account states.
     */
    public UserDetailsImpl(Set<GrantedAuthority> authorities, String name, String password, boolean accountEnabled) {
        this.name = name;
        this.password = password;
        this.authorities = new HashSet<>(authorities);
        setAccountEnabled(accountEnabled);
    }

    /**
     * Copies each flag on its own, so a partly disabled user keeps its exact state. Authorities go
     * into a fresh set.
     */
    public UserDetailsImpl(UserDetails userDetails) {
        this.name = userDetails.getUsername();
        this.password = userDetails.getPassword();
        this.accountNonExpired = userDetails.isAccountNonExpired();
        this.accountNonLocked = userDetails.isAccountNonLocked();
        this.credentialsNonExpired = userDetails.isCredentialsNonExpired();
        this.authorities = new HashSet<>(userDetails.getAuthorities());
    }

    /**
     * Removes all Authorities of a given Type.
     * All objects that are an Instance of the type will be removed.
     *
     * Please remember, that {@code isInstance()} will be true for all types the object supports.
     */
    public <T extends GrantedAuthority> void removeAuthority(Class<T> type) {
        // Matches subclasses too, and removes every instance of the type, not just one.
        authorities.removeIf(type::isInstance);
    }

    /**
     * The authority classes keep identity equality, so adding a second instance of the same type
     * keeps both.
     */
    public void addAuthority(GrantedAuthority authority) {
        authorities.add(authority);
    }

    /**
     * Check, if an Authority is present.
     *
     * @param type Type of the Authority to check.
     * @return {@code true} if the Authority is present, {@code false} if not.
     */
    public <T> boolean hasAuthority(Class<T> type) {
        for (GrantedAuthority a : authorities) {
            if (type.isInstance(a)) {
                return true;
            }
        }
        return false;
    }

    private void setAccountEnabled(boolean accountEnabled) {
        this.accountNonExpired = accountEnabled;
        this.accountNonLocked = accountEnabled;
        this.credentialsNonExpired = accountEnabled;
    }

    public void setAccountNonExpired(boolean accountNonExpired) {
        this.accountNonExpired = accountNonExpired;
    }

    /**
     * True only when all three flags are true. There is no separate enabled field.
     */
    @Override
    public boolean isEnabled() {
        return isAccountNonExpired() && isAccountNonLocked() && isCredentialsNonExpired();
    }

    /**
     * Returns the live internal set, so addAuthority and removeAuthority show through to anyone
     * holding it.
     */
    @Override
    public Set<? extends GrantedAuthority> getAuthorities() {
        return authorities;
    }

    @Override
    public String getUsername() {
        return name;
    }

    @Override
    public String getPassword() {
        return this.password;
    }

    @Override
    public boolean isAccountNonExpired() {
        return accountNonExpired;
    }

    @Override
    public boolean isAccountNonLocked() {
        return accountNonLocked;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return credentialsNonExpired;
    }
}

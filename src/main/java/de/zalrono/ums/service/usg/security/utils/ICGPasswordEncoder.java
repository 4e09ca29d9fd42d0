/*
 * Provides a Spring-managed BCrypt password encoder whose work factor comes from the hash.strength
 * property, or 5 when that property is unset.
 */
package de.zalrono.ums.service.usg.security.utils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Component;

@Component
public class ICGPasswordEncoder extends BCryptPasswordEncoder {
	public ICGPasswordEncoder(@Value("${hash.strength:5}") int strength) {
		super(strength);
	}
}

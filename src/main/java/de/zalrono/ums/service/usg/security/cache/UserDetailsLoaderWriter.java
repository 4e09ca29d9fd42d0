/*
 * Backs an Ehcache cache of UserDetails with UserCacheDAO, so cache misses load from the table and
 * cache writes and removals are passed on to it.
 */
package de.zalrono.ums.service.usg.security.cache;

import de.zalrono.ums.service.usg.security.cache.dao.UserCacheDAO;

import org.ehcache.spi.loaderwriter.CacheLoaderWriter;
import org.springframework.security.core.userdetails.UserDetails;

public class UserDetailsLoaderWriter implements CacheLoaderWriter<String, UserDetails> {

	private UserCacheDAO userCacheDAO;

	public UserDetailsLoaderWriter(UserCacheDAO userCacheDAO) {
		this.userCacheDAO = userCacheDAO;
	}

	@Override
	public UserDetails load(String key) {
		return userCacheDAO.get(key);
	}

	@Override
	public void write(String key, UserDetails userDetails) {
		userCacheDAO.store(userDetails);
	}

	@Override
	public void delete(String key) {
		userCacheDAO.delete(key);
	}
}

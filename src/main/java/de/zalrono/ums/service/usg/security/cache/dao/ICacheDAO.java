/*
 * Data access contract for elements kept under string ids, covering lookup, listing, storing,
 * deletion and existence checks.
 */
package de.zalrono.ums.service.usg.security.cache.dao;

import java.util.List;

public interface ICacheDAO<T> {

	<T> T get(String id);
	List<?> getAll();
	void store(T elem);
	void delete(String id);
	void deleteAll();
	boolean exists(T elem);
	boolean exists(String id);

}

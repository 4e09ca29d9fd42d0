package de.zalrono.ums.service.usg.usginterface.service;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The limit check also decrements the admin user's remaining connections when the limit is not
 * exceeded.
 */
public interface MaxConnectionsService {

	/**
	 * Checks if connections limit is not exceeded
	 * @param adminUser adminUser to decrement its connection if limit is not exceeded
	 * @return true if if limit is exceeded
	 * <p>
	 * otherwise false
	 */
	boolean checkMaxConnectionsLimitIsExceeded(String adminUser);
	
	/**
	 * Decrements the given admin user remaining connections by 1
	 * @param adminUser adminUser to decrement
	 */
	void decrementConnections(final String adminUser);

	void resetConnections();

	AtomicInteger getRemainingConnections();

	int getMaxIcgConnectionsLimit();
}

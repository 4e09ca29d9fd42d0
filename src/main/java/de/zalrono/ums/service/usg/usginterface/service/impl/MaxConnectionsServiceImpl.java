/*
 * Counts distinct thin-client connections against a device limit. The limit comes from the UMS
 * supported features or, when the UMS reports none, from a stored UsgSettings record. The counter
 * and the queue of counted user names change together: a check either rejects, adds a new
 * thin-client name and increments once, or leaves both unchanged, and a decrement removes a name
 * and lowers the counter. A limit of -1 means no limit; thin clients are then still counted but
 * never rejected. Every check re-selects the limit and rewrites the stored settings, so the last
 * effective limit is kept for later checks when the UMS reports none.
 */
package de.zalrono.ums.service.usg.usginterface.service.impl;

import de.zalrono.ums.service.usg.security.authentication.ThinClientAuthority;
import de.zalrono.ums.service.usg.security.authentication.UmsAuthority;
import de.zalrono.ums.service.usg.security.service.UserAdminService;
import de.zalrono.ums.service.usg.usginterface.data.UsgSettings;
import de.zalrono.ums.service.usg.usginterface.dto.websocket.UmsSupportedFeatures;
import de.zalrono.ums.service.usg.usginterface.repository.UsgSettingsRepository;
import de.zalrono.ums.service.usg.usginterface.service.MaxConnectionsService;

import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;

/**
 * Implementation of {@link MaxConnectionsService}. The MaxConnectionsService will
 * keep the number of connections to compare it with a given maximum ICG connections limit.
 * If the given number of ICG connections is exceeded, its connections
 * will be rejected. Otherwise the remaining connections will be incremented.
 *
 * The maximum ICGs connections limit is provided by the UMS.
 */
@Service
@Scope("singleton")
public class MaxConnectionsServiceImpl extends AbstractConnectionService implements MaxConnectionsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(MaxConnectionsServiceImpl.class);

    /**
     * Sentinel for "no limit", used both in memory and in the stored settings.
     */
    public static final int DEFAULT_MAX_ICG_CONNECTIONS_LIMIT = -1;
    private int maxIcgConnectionsLimit = DEFAULT_MAX_ICG_CONNECTIONS_LIMIT;
    private UmsSupportedFeatures umsSupportedFeatures;
    /**
     * Holds the number of counted thin-client connections; getRemainingConnections hands out this
     * live object.
     */
    private final AtomicInteger maxConnections;
    /**
     * User names already counted, so a reconnecting device is neither counted twice nor rejected
     * at the limit.
     */
    private final Queue<String> loggedInDevices;
    private final UsgSettingsRepository usgSettingsRepository;
    /**
     * Id of the single settings record kept in the repository.
     */
    public static final String SETTINGS_ID = "1";

    @Autowired
    public MaxConnectionsServiceImpl(UserAdminService userAdminService,
                                     @Qualifier("usgSettingsRepository") UsgSettingsRepository usgSettingsRepository,
                                     UmsSupportedFeatures umsSupportedFeatures) {
        super(userAdminService);
        this.usgSettingsRepository = usgSettingsRepository;
        this.umsSupportedFeatures = umsSupportedFeatures;
        maxConnections = new AtomicInteger();
        maxConnections.getAndSet(0);
        loggedInDevices = new ConcurrentLinkedQueue<>();
    }

    /**
     * Returns true only when a limit is set, the user is known, the user is not a UMS nor an already
     * counted device, and count + 1 exceeds the limit. For example, with limit 5 and 5 counted, 6 >
     * 5 and the device is rejected. Unknown users and UMS users are never rejected.
     */
    @Override
    public synchronized boolean checkMaxConnectionsLimitIsExceeded(final String userName) {
        // The limit is re-selected on every check and kept in the field, so
        // getMaxIcgConnectionsLimit reports the limit used by the latest check.
        maxIcgConnectionsLimit = selectMaxConnectionsLimit();
        Optional<UserDetails> userDetailsOptional = getUserDetails(userName);
        // Stores before deciding, including -1 when neither source has a limit.
        storeSettings();
        if (maxIcgConnectionsLimit != DEFAULT_MAX_ICG_CONNECTIONS_LIMIT) {
            if (userDetailsOptional.isPresent()) {
                if (isUms(userDetailsOptional.get())) {
                    // verbindet sich immer
                    return false;
                } else if (!loggedInDevices.contains(userName) && maxConnections.intValue() + 1 > maxIcgConnectionsLimit) {
                    // Users holding neither UMS nor thin-client authority also reach this
                    // rejection test, although they are never counted below.
                    LOGGER.warn("Max connections limit has exceeded. Device {} is rejected", userName);
                    return true;
                }
                // UMS authority was tested first, so a user with both authorities is never counted
                // here.
                if (isThinClient(userDetailsOptional.get())) {
                    if (!loggedInDevices.contains(userName)) {
                        loggedInDevices.add(userName);
                        maxConnections.incrementAndGet();
                    } else {
                        LOGGER.debug("Device {} is marked as already connected. Will not increment connections.", userName);
                    }
                } else {
                    LOGGER.debug("User {} is no thin client, max connections are not increased", userName);
                }
            }
            // Also reached for unknown users, for whom the count is unchanged.
            LOGGER.debug("{} device(s) connected", maxConnections);
        } else {//if maxconnections is set to default value, the remaining connections will just be increased without distinguishing between in or exceeding maxconnections limit.
            // Thin clients are counted even without a limit, so the count is already correct if a
            // limit appears on a later check.
            userDetailsOptional.ifPresent(userDetails -> {
                if (isThinClient(userDetails)) {
                    if (!loggedInDevices.contains(userName)) {
                        loggedInDevices.add(userName);
                        maxConnections.incrementAndGet();
                    }
                }
            });
            LOGGER.debug("Max connections limit is not set, no limit is used.");
        }
        return false;
    }

    /**
     * A positive UMS value always wins. For example, if the UMS reports 0, the next method turns
     * it into -1, and a stored limit of 10 is then used. If the stored value is also -1, -1 is
     * returned.
     */
    private int selectMaxConnectionsLimit() {
        int maxIcgConnectionsLimitFromUms = getMaxConnectionsLimitFromUms();
        LOGGER.debug("Max icg connections limit from ums is {} ", maxIcgConnectionsLimitFromUms);
        Optional<UsgSettings> usgSettingsOptional = usgSettingsRepository.getUsgSettings(SETTINGS_ID);
        if (usgSettingsOptional.isPresent()) {
            int connectionLimitFromCache = usgSettingsOptional.get().getMaxIcgConnections();
            if (maxIcgConnectionsLimitFromUms == DEFAULT_MAX_ICG_CONNECTIONS_LIMIT
                    && connectionLimitFromCache != DEFAULT_MAX_ICG_CONNECTIONS_LIMIT) {
                LOGGER.debug("Saved connection limit is {}, this limit will be used", connectionLimitFromCache);
                maxIcgConnectionsLimitFromUms = connectionLimitFromCache;
            }
        }
        return maxIcgConnectionsLimitFromUms;
    }

    private void storeSettings() {
        LOGGER.debug("Storing new device connection limit {}", maxIcgConnectionsLimit);
        // Delete-then-store leaves exactly one record, with the fixed id. Between the two calls no
        // record exists.
        usgSettingsRepository.deleteAllUsgSettings();
        usgSettingsRepository.storeUsgSettings(new UsgSettings(SETTINGS_ID, maxIcgConnectionsLimit));
    }

    private int getMaxConnectionsLimitFromUms() {
        int limit = -1;
        // Zero and negative values map to -1, so a reported 0 means no limit rather than rejecting
        // every device.
        if (umsSupportedFeatures.getMaxIcgConnectionsLimit() > 0) {
            limit = umsSupportedFeatures.getMaxIcgConnectionsLimit();
        }
        return limit;
    }

    private boolean isThinClient(UserDetails userDetails) {
        boolean isThinClient = false;
        // Scans every authority without breaking early; any instance of the class, including a
        // subclass, gives true.
        for (GrantedAuthority authority : userDetails.getAuthorities()) {
            if (ThinClientAuthority.class.isInstance(authority)) {
                isThinClient = true;
            }
        }
        return isThinClient;
    }

    private boolean isUms(UserDetails userDetails) {
        boolean isUms = false;
        for (GrantedAuthority authority : userDetails.getAuthorities()) {
            if (UmsAuthority.class.isInstance(authority)) {
                isUms = true;
            }
        }
        return isUms;
    }

    @Override
    public synchronized void decrementConnections(final String userName) {
        // The counter never goes below zero. At zero, both counter and name queue are reset
        // instead. Otherwise the counter drops by one for any name, whether or not the name was
        // counted.
        if (maxConnections.intValue() - 1 < 0) {
            resetConnections();
            loggedInDevices.clear();
        } else {
            maxConnections.decrementAndGet();
            loggedInDevices.remove(userName);
        }
    }

    @Override
    public void resetConnections() {
        maxConnections.getAndSet(0);
        loggedInDevices.clear();
    }

    @Override
    public AtomicInteger getRemainingConnections() {
        // Returns the live counter, so callers see later changes.
        return maxConnections;
    }

    @Override
    public int getMaxIcgConnectionsLimit() {
        return maxIcgConnectionsLimit;
    }

    public UmsSupportedFeatures getUmsSupportedFeatures() {
        return umsSupportedFeatures;
    }

    public void setUmsSupportedFeatures(final UmsSupportedFeatures umsSupportedFeatures) {
        this.umsSupportedFeatures = umsSupportedFeatures;
    }

}

/*
 * Contract for pacing retries per identifier: waiting with growing delays, clearing the count, and
 * retrying a predicate until it succeeds.
 */
package de.zalrono.ums.service.deviceconnector.base.service;

import java.util.function.Predicate;

public interface IExecuteWithRetryBackoffService {

    void waitWithBackoff(String identifier) throws InterruptedException;

    void resetAttempts(String identifier);

    boolean executeWithTimeoutBlocking(String identifier, Predicate<String> task);
}

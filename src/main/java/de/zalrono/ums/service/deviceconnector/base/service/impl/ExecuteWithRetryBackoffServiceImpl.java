/*
 * Paces repeated attempts per string identifier through a shared count of waits in a concurrent
 * map. The first wait for an identifier returns at once, and later ones sleep for a jittered delay
 * that grows with the count. The blocking executor waits before each run of the task until it
 * succeeds or the thread is interrupted, then clears the count.
 */
package de.zalrono.ums.service.deviceconnector.base.service.impl;

import de.zalrono.ums.service.deviceconnector.base.service.IExecuteWithRetryBackoffService;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecuteWithRetryBackoffServiceImpl implements IExecuteWithRetryBackoffService {
    private static final Logger log = LoggerFactory.getLogger(ExecuteWithRetryBackoffServiceImpl.class);

    private static final Boolean RETRY_BACKOFF_ENABLED = true;

    private final Duration MIN_RECONNECT_TIMEOUT = Duration.of(100, ChronoUnit.MILLIS);
    private final Duration MAX_RECONNECT_TIMEOUT = Duration.of(10, ChronoUnit.MINUTES);

    /**
     * Number of waits taken per identifier; an absent entry means the next wait is immediate.
     */
    private final Map<String, Integer> retryConnectCounter = new ConcurrentHashMap<>();

    @Override
    public void waitWithBackoff(String identifier) throws InterruptedException {
        long sleep = 0;
        // putIfAbsent returns null for a new identifier and the later put returns the 0 just
        // stored, so attempt is 0 on this path and the log reports wait 1 with no sleep.
        Integer attempt = retryConnectCounter.putIfAbsent(identifier, 0);
        if (attempt == null || attempt == 0) {
            attempt = retryConnectCounter.put(identifier, 1);
        } else {
            if (RETRY_BACKOFF_ENABLED) { // TODO: manual adjustment every retry?
                // The delay grows linearly, 200 ms per recorded wait, capped at ten minutes: with
                // a count of 3, temp is 600 ms.
                long temp = Math.min(MAX_RECONNECT_TIMEOUT.toMillis(),
                        MIN_RECONNECT_TIMEOUT.toMillis() * Math.multiplyExact(2L, retryConnectCounter.get(identifier)));
                // Half the delay is fixed and half random, so a count of 3 sleeps between 300 and
                // 599 ms; temp is at least 200 here, which keeps the random bound positive.
                sleep = Math.floorDiv(temp, 2) + ThreadLocalRandom.current().nextLong(0, Math.floorDiv(temp, 2)); // Equal jitter backoff algorithm //TODO: Calculate in millies or seconds?
                Thread.sleep(sleep);
            } else if (!MIN_RECONNECT_TIMEOUT.isZero()) {
                sleep = MIN_RECONNECT_TIMEOUT.toMillis(); // TODO: manual adjustment every retry?
                Thread.sleep(sleep);
            }
            retryConnectCounter.put(identifier, attempt + 1);
        }
        if (log.isTraceEnabled()) {
            log.trace("Waited for the {} time for {}ms (identifier: {})", attempt + 1, sleep,
                    identifier);
        }
    }

    @Override
    public boolean executeWithTimeoutBlocking(String identifier, Predicate<String> task) {
        boolean successful = false;
        try {
            // The first pass does not sleep because the count is cleared at the end of every call.
            while (!successful && !Thread.currentThread().isInterrupted()) {
                waitWithBackoff(identifier);
                if (!Thread.currentThread().isInterrupted()) { // Should not run if interrupt was raised - worst case
                                                               // because of long sleep it needs to be checked
                    successful = task.test(identifier);
                }
            }
        } catch (InterruptedException e) {
            log.debug("Execution for identifier \"{}\" was interrupted - stopping", identifier);
            if (log.isDebugEnabled()) {
                log.debug("Execution interrupt:", e);
            }
            // Thread.sleep clears the interrupt flag when it throws, so it is set again for the
            // caller.
            Thread.currentThread().interrupt();
        } finally {
            // Runs on success and on interrupt alike, so a later call starts without an initial
            // delay.
            resetAttempts(identifier);
        }
        return successful;
    }

    @Override
    public void resetAttempts(String identifier) {
        retryConnectCounter.remove(identifier);
    }

}

/*
 * Submits a callable to a pausable single-thread executor and blocks until it is done, polling in
 * waits of up to one second.
 */
package com.syvevio.packager.osgi.runtime;

import com.syvevio.packager.api.PackagerException;
import com.syvevio.packager.api.impl.PackagerUtil;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadUtil {
    private static final Logger log = LoggerFactory.getLogger(DiscoveryServiceTracker.class);

    /**
     * Returns false once the task is done. Returns true when the waiting thread is interrupted,
     * with its interrupt flag restored, or when the task threw, which is logged. A warning is
     * logged on waits 9, 19, 29 and so on; after 1000 waits it throws PackagerException, about
     * 1000 seconds if every wait times out.
     */
    public static boolean executeImmediately(Callable<Object> callable, PausableSingleThreadExecutor executor) throws PackagerException {
        try {
            Future<Object> future = executor.submit(callable);

            int count = 0;
            while (!future.isDone()) {
                try {
                    count++;

                    if (count % 10 == 9) {
                        log.warn("Deadlock may be occurring.");
                    }

                    if (count > 1000) {
                        throw new PackagerException("Deadlock may have occurred, timed out waiting for " + callable);
                    }

                    // A timeout only loops back to the next wait, while other failures leave
                    // through the outer catches.
                    future.get(1, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    PackagerUtil.debugService(log, "Awaiting Transition Thread (" + count + ")");
                }
            }
            return false;
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return true;
        } catch (ExecutionException e) {
            log.error(e.getMessage(), e);
            return true;
        }
    }
}

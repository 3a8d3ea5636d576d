/*
 * Holds discovery state for a single scope key in-process. Publish and retract record each
 * reference in an ApplicationServiceReferenceManager as AVAILABLE or UNAVAILABLE.
 * serviceReferenceChange forwards each event it receives to every registered listener. Publish,
 * retract, listener add and remove, and each event delivery are queued on one single-thread
 * executor, so they run one at a time in submission order. getActiveReferences reads the manager
 * directly on the caller's thread, and shutdown stops both the manager and the executor.
 */
package com.syvevio.packager.osgi.local.discovery;

import com.syvevio.packager.api.HostnameUtil;
import com.syvevio.packager.api.PackagerException;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryEvent;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryListener;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryService;
import com.syvevio.packager.api.discovery.ApplicationServiceReference;
import com.syvevio.packager.api.discovery.DiscoveryState;
import com.syvevio.packager.api.impl.ApplicationServiceReferenceManager;

import java.net.UnknownHostException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalApplicationDiscoveryService implements ApplicationDiscoveryService, ApplicationDiscoveryListener {

    private static final Logger log = LoggerFactory.getLogger(LocalApplicationDiscoveryService.class);


    private String key;

    @Nonnull
    private Set<ApplicationDiscoveryListener> listeners = new CopyOnWriteArraySet<>();

    @Nonnull
    private ApplicationServiceReferenceManager stateReferenceManager = new ApplicationServiceReferenceManager(this);

    /**
     * Because there is only one thread, a publish followed by a retract of the same reference
     * reaches the manager in that same order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public LocalApplicationDiscoveryService(final String key) {
        this.key = key;
        // The manager is started as soon as the service is built and stays running until shutdown.
        stateReferenceManager.start();
    }

    @Override
    public void publish(@Nonnull final ApplicationServiceReference serviceReference) {
        log.debug("LocalApplicationDiscoveryService.publish");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                stateReferenceManager.addReference(serviceReference, DiscoveryState.AVAILABLE);
            }
        });
    }

    @Override
    public void retract(@Nonnull final ApplicationServiceReference serviceReference) {
        log.debug("LocalApplicationDiscoveryService.retract");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                stateReferenceManager.addReference(serviceReference, DiscoveryState.UNAVAILABLE);
            }
        });
    }

    @Nonnull
    @Override
    public Set<ApplicationServiceReference> getActiveReferences() {
        log.debug("LocalApplicationDiscoveryService.getActiveReferences");
        // This runs outside the executor, so a publish or retract that is still queued may not be
        // reflected yet.
        return stateReferenceManager.getActiveReferences();
    }

    @Override
    public void removeListener(@Nonnull final ApplicationDiscoveryListener listener) {
        log.debug("LocalApplicationDiscoveryService.removeListener");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listeners.remove(listener);
            }
        });
    }

    @Override
    public void addListener(@Nonnull final ApplicationDiscoveryListener listener) throws PackagerException {
        log.debug("LocalApplicationDiscoveryService.addListener");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // On the executor, as removeListener is: a listener removed then added again stays.
                listeners.add(listener);
                try {
                    // The new listener gets an immediate snapshot of the current active
                    // references. If this call throws, the stack trace is printed and the listener
                    // stays registered.
                    listener.serviceReferenceChange(new ApplicationDiscoveryEvent(stateReferenceManager.getActiveReferences()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void shutdown() {
        stateReferenceManager.stop();
        // shutdown lets tasks that are already queued finish. Any later publish, retract or
        // listener call is rejected by the executor with RejectedExecutionException.
        executor.shutdown();
    }

    @Override
    public String getHostname() throws UnknownHostException {
        return HostnameUtil.getHostname();
    }


    @Override
    public void serviceReferenceChange(@Nonnull final ApplicationDiscoveryEvent event) throws PackagerException {
        // forward the event to all of my listeners
        for (final ApplicationDiscoveryListener listener : listeners) {
            // Each listener gets its own task, so one that throws is only logged and the others
            // still receive the event. A listener whose add task is still queued misses this event
            // but gets a snapshot when that task runs.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.serviceReferenceChange(event);
                    } catch (Exception e) {
                        log.warn(e.getMessage(), e);
                    }
                }
            });
        }
    }
}

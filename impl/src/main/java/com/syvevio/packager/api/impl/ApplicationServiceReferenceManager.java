/*
 * Tracks the discovery state of each service reference and tells an optional listener the set of
 * AVAILABLE references whenever that set may have changed. addReference records a state and
 * notifies, unless the identical state was already stored for that reference. A single background
 * thread, started by the constructor, sweeps every ten seconds for references whose lease has
 * expired, drops them and notifies once per sweep. The concurrent states map is shared between
 * callers and that thread.
 */
package com.syvevio.packager.api.impl;

import com.syvevio.packager.api.discovery.ApplicationDiscoveryEvent;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryListener;
import com.syvevio.packager.api.discovery.ApplicationServiceReference;
import com.syvevio.packager.api.discovery.DiscoveryState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps track of service references.
 */
public class ApplicationServiceReferenceManager {

	private static final Logger log = LoggerFactory.getLogger(ApplicationServiceReferenceManager.class);
	
	@Nullable
	private ScheduledExecutorService executorService;

	@Nullable
	private ApplicationDiscoveryListener listener;
	
	@Nonnull
	private Map<ApplicationServiceReference, DiscoveryState> states = new ConcurrentHashMap<ApplicationServiceReference, DiscoveryState>();

	public ApplicationServiceReferenceManager() {
		// In the listener constructor, start runs before the listener is assigned. The first sweep
		// is only scheduled ten seconds later.
		start();
	}
	
	public ApplicationServiceReferenceManager(ApplicationDiscoveryListener listener) {
		this();
		this.listener = listener;
	}
	
	public synchronized void start() {
		// A second call while the sweep is running does nothing. After stop(), a call creates a
		// fresh executor.
		if (executorService != null) {
			return;
		}
		executorService = Executors.newSingleThreadScheduledExecutor();
		executorService.scheduleWithFixedDelay(new Runnable() {
			
			@Override
			public void run() {
				try {
					boolean change = false;
					// Expired references are collected and removed after the scan. The change flag
					// then makes the listener get called at most once per sweep, however many
					// references expired.
					List<ApplicationServiceReference> removeQueue = new ArrayList<ApplicationServiceReference>();
					for (ApplicationServiceReference applicationServiceReference : states.keySet()) {
						PackagerUtil.debugDiscovery(log,  applicationServiceReference + " state lease will expire in " + (applicationServiceReference.getExpires().getTime() - System.currentTimeMillis()) / 1000 + " seconds.");
						if (applicationServiceReference.hasExpired()) {
							PackagerUtil.debugDiscovery(log, "************* " + applicationServiceReference + " EXPIRED ****************");
							removeQueue.add(applicationServiceReference);
							change = true;
						}
					}
					for (ApplicationServiceReference toRemove : removeQueue) {
						states.remove(toRemove);
					}
					if (change) {
						notifyListener();
					}
				} catch (Exception ex) {
					// Catching everything keeps the task scheduled: an exception escaping a
					// scheduleWithFixedDelay task would cancel all of its later runs.
					log.error(ex.getMessage(), ex);
				}
			}
		}, 10, 10, TimeUnit.SECONDS);
	}
	
	public void addReference(@Nonnull ApplicationServiceReference ref, @Nonnull DiscoveryState state) {
		PackagerUtil.debugDiscovery(log, "Adding reference " + ref + " with state " + state);
		PackagerUtil.debugDiscovery(log, "States " + states);
		DiscoveryState discoveryState = states.get(ref);
		// The check compares the state objects by identity. Removing before putting makes the map
		// keep the new ref object instead of an earlier equal key, so the sweep checks this ref's
		// fresh expiry.
		if (discoveryState != null && discoveryState == state) {
			// Same state: refresh the reference without notifying the listener.
			states.remove(ref);
			states.put(ref, state);
		} else {
			states.remove(ref);
			states.put(ref, state);
			notifyListener();
		}
	}

	private void notifyListener() {
		try {
			PackagerUtil.debugDiscovery(log, "Notifying  ApplicationServiceReferenceManager listener.");
			// The listener always receives the full current AVAILABLE set, not a difference.
			// Listener exceptions are logged here so that neither addReference nor the sweep
			// fails.
			Set<ApplicationServiceReference> references = getActiveReferences();
			if (listener != null) {
				listener.serviceReferenceChange(new ApplicationDiscoveryEvent(references));
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	@Nonnull
	public Set<ApplicationServiceReference> getActiveReferences() {
		// This is a new snapshot set each call. References in any other state are left out, and an
		// empty map gives an empty set.
		Set<ApplicationServiceReference> references = new HashSet<ApplicationServiceReference>();
		for (Map.Entry<ApplicationServiceReference, DiscoveryState> entry : states.entrySet()) {
			if (entry.getValue() == DiscoveryState.AVAILABLE) {
				references.add(entry.getKey());
			}
		}
		PackagerUtil.debugDiscovery(log, "ApplicationServiceReferenceManager.getActiveReferences() returning "  + references);
		return references;
	}

	public synchronized void stop() {
		if (executorService != null) {
			// shutdownNow interrupts a sweep that is running. Clearing the field lets start()
			// build a new executor.
			executorService.shutdownNow();
			executorService = null;
		}
	}

	@Nonnull
	public Map<ApplicationServiceReference, DiscoveryState> getStates() {
		// This is a read-only view that still reflects later changes made by addReference and by
		// the sweep.
		return Collections.unmodifiableMap(states);
	}

	
}

/*
 * Keeps one discovery service per Scope, created lazily through the subclass's createService and
 * reused after that. It also offers a run loop that does nothing but sleep in one-second steps
 * until shutdown is asked for or its thread is interrupted. shutdown() stops every cached service,
 * empties the cache and then raises the volatile flag, so a thread inside run() leaves the loop
 * within about a second.
 */
package com.syvevio.packager.api.impl;

import com.syvevio.packager.api.Scope;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryService;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryServiceFactory;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractApplicationDiscoveryServiceFactory implements Runnable, ApplicationDiscoveryServiceFactory {

	private static final Logger log = LoggerFactory.getLogger(AbstractApplicationDiscoveryServiceFactory.class);

	/**
	 * Volatile so that a shutdown() called from another thread is seen by the thread sleeping in
	 * run().
	 */
	private volatile boolean shutdown;
	
	@Nonnull
	protected ConcurrentHashMap<Scope, ApplicationDiscoveryService> services = new ConcurrentHashMap<Scope, ApplicationDiscoveryService>();
	
	public AbstractApplicationDiscoveryServiceFactory() {
		
	}
	
	@Override
	public void run() {
		log("** ready to receive data.");
		while (!shutdown) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				// An interrupt is treated as a shutdown request, but it only sets the flag; it
				// does not stop the cached services.
				shutdown = true;
			}
		}
		log("** shutting down.");
	}
	
	public void shutdown() {
		for (ApplicationDiscoveryService scopedDiscoveryService : services.values()) {
			scopedDiscoveryService.shutdown();
		}
		services.clear();
		log("** exiting!");
		shutdown = true;
	}
	
	private void log(String msg) {
		log.debug("Publisher: " + msg);
	}
	
	@Nonnull
	public ApplicationDiscoveryService getServiceForScope(@Nonnull Scope scope) {
		// Two threads can both see null here and both call createService. putIfAbsent keeps only
		// the first stored instance, and the re-read below returns that one to both threads.
		if (services.get(scope) == null) {
			services.putIfAbsent(scope, createService(scope));
		}
		return services.get(scope);
	}

	@Nonnull
	protected abstract ApplicationDiscoveryService createService(Scope scope);
	
}

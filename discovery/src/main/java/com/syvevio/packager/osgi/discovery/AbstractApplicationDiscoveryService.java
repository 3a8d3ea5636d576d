/*
 * Binds an OSGi component as a listener to a scope-specific discovery service and passes each set
 * of service references to a subclass hook. The scope comes from the "scope" component property,
 * or the bundle's symbolic name when that is absent. activate builds the scope, gets the service
 * from the factory, registers the listener, runs onActivation, then pushes the current active
 * references. modified rebinds only when the scope key changes, and deactivate unregisters and
 * clears both scope and service.
 */
package com.syvevio.packager.osgi.discovery;

import com.syvevio.packager.api.Scope;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryEvent;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryListener;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryService;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryServiceFactory;
import com.syvevio.packager.api.discovery.ApplicationServiceReference;
import com.syvevio.packager.api.impl.PackagerUtil;

import java.util.Dictionary;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractApplicationDiscoveryService implements ApplicationDiscoveryListener {

	private static final Logger log = LoggerFactory.getLogger(AbstractApplicationDiscoveryService.class);

	private ApplicationDiscoveryServiceFactory discoveryServiceFactory;

	@Nullable
	protected ApplicationDiscoveryService discoveryService;

	@Nullable
	private Scope scope;
	
	public ApplicationDiscoveryServiceFactory getDiscoveryServiceFactory() {
		return discoveryServiceFactory;
	}

	public void unsetDiscoveryServiceFactory(ApplicationDiscoveryServiceFactory discoveryServiceFactory) throws Exception {
		// Teardown happens only when the factory being unbound is the one currently held; an
		// unbind for any other factory instance is ignored.
		if(discoveryService != null && discoveryServiceFactory == this.discoveryServiceFactory) {
			discoveryService.removeListener(this);
			discoveryService = null;
			scope = null;
		}
	}
	
	public void setDiscoveryServiceFactory(
			@Nonnull ApplicationDiscoveryServiceFactory discoveryServiceFactory) throws Exception {
		this.discoveryServiceFactory = discoveryServiceFactory;
		// Before activation the scope is null, so binding waits for activate; once a scope exists,
		// a new factory rebinds at once and replays the active references.
		if(scope != null) {
			discoveryService = discoveryServiceFactory.getServiceForScope(scope);
			discoveryService.addListener(this);
			onServiceReferenceChange(discoveryService.getActiveReferences());
		}
	}

	public void activate(@Nonnull ComponentContext context) throws Exception{

		Dictionary props = context.getProperties();

		Object scopeVal = props.get("scope");
		if(scopeVal == null) {
			scopeVal = context.getBundleContext().getBundle().getSymbolicName();
		}
		
		PackagerUtil.debugDiscovery(log, this.getClass().getName() + " Client Scope: " + scopeVal);
		
		scope = new Scope(String.valueOf(scopeVal));

	    // The factory must already be set when activate runs, or this call fails on null.
	    discoveryService = discoveryServiceFactory.getServiceForScope(scope);

	    discoveryService.addListener(this);

	    // onActivation runs before the first reference push, so a subclass can read its properties
	    // before it receives any references.
	    onActivation(props);
	    
	    onServiceReferenceChange(discoveryService.getActiveReferences());
	}

	public void modified(@Nonnull ComponentContext context) throws Exception {

		Dictionary props = context.getProperties();

		Object scopeVal = props.get("scope");
		if(scopeVal == null) {
			scopeVal = context.getBundleContext().getBundle().getSymbolicName();
		}

		// Compares the key with the raw property object: scope "a" with property "a" keeps the
		// binding, while "b" deactivates and rebinds. This needs activate to have run, since scope
		// is dereferenced.
		if(!scope.getScopeKey().equals(scopeVal)) {
			deactivate();
			scope = new Scope(String.valueOf(scopeVal));
					
			discoveryService = discoveryServiceFactory.getServiceForScope(scope);
	
		    discoveryService.addListener(this);
		    onActivation(props);
			onServiceReferenceChange(discoveryService.getActiveReferences());
		}
		
		PackagerUtil.debugDiscovery(log, this.getClass().getName() + " Client Scope: " + scopeVal);
				
		// Runs on every modification, whether or not the scope changed.
		onModified(props);
	}
	
	protected void onModified(Dictionary props) throws Exception {
		//NOP
	}

	protected void onActivation(Dictionary props) throws Exception {
		//Default NOP
	}
	
	protected abstract void onServiceReferenceChange(Set<ApplicationServiceReference> serviceReferences) throws Exception;

	public final void deactivate() throws Exception {
		PackagerUtil.debugDiscovery(log,  this.getClass().getName() + " Deactivated");
		
		// The listener is removed before onDeactivation runs; deactivate is final, so every
		// subclass keeps this order.
		discoveryService.removeListener(this);

		onDeactivation();

		scope = null;

		discoveryService = null;
	}

	protected void onDeactivation() throws Exception {
		//Default NOP
	}

	/**
	 * Events reach the same hook as the initial snapshot, so subclasses handle both the same way.
	 */
	@Override
	public void serviceReferenceChange(@Nonnull ApplicationDiscoveryEvent event) throws Exception {
		Set<ApplicationServiceReference> serviceReferences = event.getServiceReferences();
		onServiceReferenceChange(serviceReferences);
	}

}

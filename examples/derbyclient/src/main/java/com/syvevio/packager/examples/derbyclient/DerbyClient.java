/*
 * Connects to a Derby database found through application discovery. On activation it gets a
 * discovery service for a scope and registers itself as a listener. It then loads the Derby client
 * driver and tries a connection with the currently active references. Each later reference-change
 * event repeats that connection attempt. A factory must be set or bound before activate, and
 * deactivate unregisters the listener.
 */
package com.syvevio.packager.examples.derbyclient;

import com.syvevio.packager.api.Scope;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryEvent;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryListener;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryService;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryServiceFactory;
import com.syvevio.packager.api.discovery.ApplicationServiceReference;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

public class DerbyClient implements ApplicationDiscoveryListener {

	private ApplicationDiscoveryServiceFactory	discoveryServiceFactory;
	private ApplicationDiscoveryService			discoveryService;

	
	public ApplicationDiscoveryServiceFactory getDiscoveryServiceFactory() {
		return discoveryServiceFactory;
	}

	public void setDiscoveryServiceFactory(
			ApplicationDiscoveryServiceFactory discoveryServiceFactory) {
		this.discoveryServiceFactory = discoveryServiceFactory;
	}

	public void activate(Map<String, Object> props) throws Exception {
		System.out.println("Derby Client Activated");
		// A missing "scope" property falls back to a fixed scope name; any other value is turned
		// into a string.
		Object scope = props.get("scope");
		if (scope==null) {
			scope = "com.syvevio.packager.examples.derby";
		}
		System.out.println("Using Scope: "+scope);
		discoveryService = discoveryServiceFactory.getServiceForScope(new Scope(String.valueOf(scope)));
		discoveryService.addListener(this);
		// Instantiating the driver class makes it available to DriverManager before
		// connectDatabase calls getConnection.
		this.getClass().getClassLoader().loadClass("org.apache.derby.jdbc.ClientDriver").newInstance();
		connectDatabase(discoveryService.getActiveReferences());
	}

	public void deactivate() {
		System.out.println("Derby Client Deactivated");
		// Relies on activate having run first, since discoveryService is assigned there.
		discoveryService.removeListener(this);
	}

	@Override
	public void serviceReferenceChange(ApplicationDiscoveryEvent event)
			throws SQLException, ClassNotFoundException,
			IllegalAccessException, InstantiationException {
		Set<ApplicationServiceReference> serviceReferences = event.getServiceReferences();
		connectDatabase(serviceReferences);
	}

	private void connectDatabase(
			Set<ApplicationServiceReference> serviceReferences) throws SQLException,
			ClassNotFoundException, IllegalAccessException,
			InstantiationException {
		// An empty set only prints a message and no connection is attempted.
		if (serviceReferences.size()<1) {
			System.out.println("No database available.");
		} else {
			// Only the first reference from the set's iterator is used, and its URI u becomes u +
			// "/myDB;create=true", which creates myDB if it is absent.
			String uri = serviceReferences.iterator().next().getUri();
			Connection connection =
					DriverManager.getConnection(uri+"/myDB;create=true");
			try {
				// The query only proves the connection works and its result is discarded; the
				// finally block closes the connection even if the query fails.
				connection.createStatement().execute("select * from SYS.SYSALIASES");
			} finally {
				connection.close();
			}
			System.out.println("Client connected to the Apache Derby database.");
		}
	}

	protected void bindDiscoveryServiceFactory(
			ApplicationDiscoveryServiceFactory discoveryServiceFactory) {
		this.discoveryServiceFactory = discoveryServiceFactory;
	}

	protected void unbindDiscoveryServiceFactory(ApplicationDiscoveryServiceFactory factory) {
		// The field is cleared only when the unbound factory is the one held, so unbinding an
		// older factory after a newer bind keeps the newer one.
		if (this.discoveryServiceFactory==factory) {
			this.discoveryServiceFactory = null;
		}
	}
}

/*
 * Checks a MySQL database found through the discovery service by opening a test connection to it.
 * Activation reads a discovery scope from the properties, falling back to a fixed scope, and gets
 * a discovery service for that scope from the stored factory. It registers itself as a listener on
 * that service and loads the JDBC driver. It then runs a trial query against the database
 * references already active. Each later reference-change event repeats that check, and
 * deactivation removes the listener. The factory must be set or bound before activation.
 */
package com.syvevio.packager.examples.mysqlclient;

import com.syvevio.packager.api.PackageConfiguration;
import com.syvevio.packager.api.Scope;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryEvent;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryListener;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryService;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryServiceFactory;
import com.syvevio.packager.api.discovery.ApplicationServiceReference;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Set;

public class MySQLClient implements ApplicationDiscoveryListener {

	private ApplicationDiscoveryServiceFactory discoveryServiceFactory;
	private ApplicationDiscoveryService discoveryService;
	
	
	
	public ApplicationDiscoveryServiceFactory getDiscoveryServiceFactory() {
		return discoveryServiceFactory;
	}




	public void setDiscoveryServiceFactory(
			ApplicationDiscoveryServiceFactory discoveryServiceFactory) {
		// The argument is dereferenced here, so a null factory throws before anything is stored.
		System.out.println("Received discovery factory of type " + discoveryServiceFactory.getClass().getName());
		this.discoveryServiceFactory = discoveryServiceFactory;
	}




	public void activate(Map<String, Object> props) throws Exception, ClassNotFoundException, IllegalAccessException, InstantiationException {
		Object scope = props.get(PackageConfiguration.DISCOVERY_SCOPE);
		if(scope == null) {
			scope = "com.syvevio.packager.examples.mysql";
		}
		
		System.out.println("MySQL Client Activated with scope '" + scope + "'");
		changeScope(String.valueOf(scope));

		//Activate the mysql driver
		this.getClass().getClassLoader().loadClass("com.mysql.jdbc.Driver").newInstance();
		
		Set<ApplicationServiceReference> activeReferences = discoveryService.getActiveReferences();
		connectDatabase(activeReferences);
	}

	/**
	 * Removing the listener from any earlier service keeps this client from being notified by two
	 * scopes at once.
	 */
	private void changeScope(String scope) throws Exception {
		if (discoveryService != null) {
			discoveryService.removeListener(this);
		}
		
		discoveryService = discoveryServiceFactory.getServiceForScope(new Scope(scope));
		
		discoveryService.addListener(this);
	}
	
	/**
	 * This assumes activation succeeded, because discoveryService is still null otherwise.
	 */
	public void deactivate() {
		System.out.println("MySQL Client Deactivated");
		discoveryService.removeListener(this);
	}
	
	public void serviceReferenceChange (ApplicationDiscoveryEvent event) throws SQLException, ClassNotFoundException, IllegalAccessException, InstantiationException {
		Set<ApplicationServiceReference> serviceReferences = event.getServiceReferences();
		connectDatabase(serviceReferences);
	}

	private void connectDatabase(Set<ApplicationServiceReference> serviceReferences)
			throws SQLException, ClassNotFoundException,
			IllegalAccessException, InstantiationException {
		// An empty set only prints a message, so no connection is attempted.
		if (serviceReferences.size() < 1) {
			System.out.println("No MySQL database available at present.");
		} else {
			// Only the first reference in the set's iteration order is tried. A URI U becomes
			// U/test?user=root.
			String uri = serviceReferences.iterator().next().getUri();
			Connection connection = DriverManager.getConnection(uri + "/test?user=root");
			
			// The finally block closes the connection even when the query throws. The exception
			// still propagates, and the success message is skipped.
			try {
				Statement stmt = connection.createStatement();
				
				stmt.execute("select 42 from DUAL");
			} finally {
				connection.close();
			}
			
			System.out.println("Client connected to the MySQL database.");
		}
	}

	protected void bindDiscoveryServiceFactory(ApplicationDiscoveryServiceFactory discoveryServiceFactory) {
		this.discoveryServiceFactory = discoveryServiceFactory;
	}
	
	protected void unbindDiscoveryServiceFactory(ApplicationDiscoveryServiceFactory factory) {
		// The field is cleared only when it holds the factory being unbound, so unbinding an older
		// factory keeps the newer one.
		if(this.discoveryServiceFactory == factory) {
			this.discoveryServiceFactory = null;
		}
	}
	
}

/*
 * Looks up a discovery service for a scope and writes a test document into the first MongoDB
 * instance it advertises, on activation and again whenever the references change. The factory must
 * be set or bound before activate, because activate uses it to get the service. The current
 * service is kept in a field so that a scope change or deactivate can remove this listener from
 * it.
 */
package com.syvevio.packager.examples.mongodbclient;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.Mongo;
import com.mongodb.MongoURI;
import com.syvevio.packager.api.PackageConfiguration;
import com.syvevio.packager.api.Scope;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryEvent;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryListener;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryService;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryServiceFactory;
import com.syvevio.packager.api.discovery.ApplicationServiceReference;

import java.net.UnknownHostException;
import java.util.Map;
import java.util.Set;

public class MongoDBClient implements ApplicationDiscoveryListener {

	private ApplicationDiscoveryServiceFactory discoveryServiceFactory;
	
	/**
	 * Stays null until activate runs; deactivate assumes it is set.
	 */
	private ApplicationDiscoveryService discoveryService;
		
	public ApplicationDiscoveryServiceFactory getDiscoveryServiceFactory() {
		return discoveryServiceFactory;
	}

	public void setDiscoveryServiceFactory(
			ApplicationDiscoveryServiceFactory discoveryServiceFactory) {
		
		System.out.println("Received discovery factory of type " + discoveryServiceFactory.getClass().getName());
		this.discoveryServiceFactory = discoveryServiceFactory;
	}

	public void activate(Map<String, Object> props) throws Exception {

		// A missing scope falls back to the default, and any other value is turned into text with
		// String.valueOf.
		Object scope = props.get(PackageConfiguration.DISCOVERY_SCOPE);
		if (scope == null)
			scope ="com.syvevio.packager.examples.mongodb";

		System.out.println("MongoDB Client Activated with scope '" + scope + "'");
		
		changeScope(String.valueOf(scope));
		
		Set<ApplicationServiceReference> activeReferences = discoveryService.getActiveReferences();
		
		connectDatabase(activeReferences);
	}

	private void changeScope(String scope) throws Exception {
		// Detaching from the old service first means events from the previous scope stop reaching
		// this listener.
		if (discoveryService != null) {
			discoveryService.removeListener(this);
		}
		
		discoveryService = discoveryServiceFactory.getServiceForScope(new Scope(scope));
		discoveryService.addListener(this);
	}
	
	public void deactivate() {
		System.out.println("MySQL Client Deactivated");
		discoveryService.removeListener(this);
	}

	public void serviceReferenceChange(ApplicationDiscoveryEvent event) throws UnknownHostException {
		Set<ApplicationServiceReference> serviceReferences = event.getServiceReferences();
		connectDatabase(serviceReferences);
	}

	private void connectDatabase(Set<ApplicationServiceReference> serviceReferences) throws UnknownHostException {
		// An empty set only logs a message, so nothing is written until a reference appears.
		if (serviceReferences.size() < 1) {
			System.out.println("No MongoDB database available at present.");
		}else {
			// Only the first reference in the set's iteration order is used, and the others are
			// ignored.
			ApplicationServiceReference next = serviceReferences.iterator().next();
			String uri = next.getUri();
			Mongo m = new Mongo(new MongoURI(uri));
			DB db = m.getDB("test");
			DBCollection coll = db.getCollection("testCollection");
			
			BasicDBObject doc = new BasicDBObject();
			doc.put("name", "MongoDB");
			doc.put("type", "database");
			doc.put("count", 1);

			BasicDBObject info = new BasicDBObject();
			info.put("x", 203);
			info.put("y", 102);

			// The stored document is {name: MongoDB, type: database, count: 1, info: {x: 203, y:
			// 102}}.
			doc.put("info", info);

			try {
				coll.insert(doc);
			} finally {
				m.close();
			}
			System.out.println("Connected and tested connection with MongoDB.");
		}
	}

	protected void bindDiscoveryServiceFactory(ApplicationDiscoveryServiceFactory discoveryServiceFactory) {
		this.discoveryServiceFactory = discoveryServiceFactory;
	}
	
	protected void unbindDiscoveryServiceFactory(ApplicationDiscoveryServiceFactory factory) {
		// Clearing the field only for the same instance keeps a newer factory that was bound
		// before the old one is unbound.
		if (this.discoveryServiceFactory == factory) {
			discoveryServiceFactory = null;
		}
	}
	
}

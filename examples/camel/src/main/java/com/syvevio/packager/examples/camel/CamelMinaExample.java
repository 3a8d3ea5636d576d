/*
 * Runs a Camel route that listens on a MINA text-line endpoint at the local host address, prints
 * each message it receives, and publishes that endpoint through the discovery service. Activation
 * builds the URI from the protocol and port properties, starts the Camel context and a
 * single-thread scheduler, and every ten seconds messages each known reference except its own.
 * onServiceReferenceChange swaps the reference set the scheduler reads, under the instance lock.
 * Deactivation retracts the endpoint, stops the scheduler and context, and nulls the context, so
 * activation can run again.
 */
package com.syvevio.packager.examples.camel;

import com.syvevio.packager.api.discovery.ApplicationServiceReference;
import com.syvevio.packager.api.discovery.UnleasedApplicationServiceReference;
import com.syvevio.packager.osgi.discovery.AbstractApplicationDiscoveryService;

import java.net.InetAddress;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;

public class CamelMinaExample extends AbstractApplicationDiscoveryService
	implements Processor {

	private CamelContext context;
	private ProducerTemplate template;
	private ScheduledExecutorService executor;

	private String port;
	private String uri;

	private Set<ApplicationServiceReference> activeReferences = new HashSet<ApplicationServiceReference>();

	@Override
	@SuppressWarnings("rawtypes")
	protected void onActivation(Dictionary props) throws Exception {
		super.onActivation(props);
		executor = Executors.newSingleThreadScheduledExecutor();
		if(context != null) {
			throw new Exception("Already activated.");
		} else {
			System.out.println("Activated");
			final String protocol = String.valueOf(props.get("protocol") == null ? "tcp" : props.get("protocol"));
			port = (props.get("port") == null ? "10001" : props.get("port").toString());
			uri = "mina:" + protocol + "://" + InetAddress.getLocalHost().getHostAddress() + ":" + port + "?textline=true&sync=false";
			context = new DefaultCamelContext();
			template = context.createProducerTemplate();
			context.start();
			context.addRoutes(new RouteBuilder() {
				public void configure()
					throws Exception {
					System.out.println("Adding route " + uri);
					// Each incoming line is handed to process below.
					from(uri).process(CamelMinaExample.this);
				}
			});
			discoveryService.publish(new UnleasedApplicationServiceReference(uri));
			// Periodically send a message to every other discovered endpoint
			executor.scheduleWithFixedDelay(new Runnable() {
				public void run() {
					// Locks the same monitor as onServiceReferenceChange, so the set is not
					// swapped mid-iteration.
					synchronized(CamelMinaExample.this) {
						for(ApplicationServiceReference ref : activeReferences) {
							try {
								if (!ref.is(uri)) {
									template.sendBody(ref.getUri(), "Sent to " + ref + " from " + InetAddress
										.getLocalHost().getHostAddress() + ":" + port);
								}
							} catch(Exception e) {
								// A failed send is only printed, so the remaining references are
								// still tried.
								e.printStackTrace();
							}
						}
					}
				}
			}, 10, 10, TimeUnit.SECONDS);
		}
	}
	
	@Override
	protected void onServiceReferenceChange(Set<ApplicationServiceReference> activeReferences)
		throws Exception {
		synchronized(CamelMinaExample.this) {
			this.activeReferences = activeReferences;
		}
	}
	
	protected void onDeactivation()
		throws Exception {
		// Builds the reference from the current uri, so it must run before uri is set to null.
		discoveryService.retract(new UnleasedApplicationServiceReference(uri));
		executor.shutdown();
		context.stop();
		context = null;
		uri = null;
		template = null;
		synchronized(this) {
			activeReferences.clear();
		}
		port = null;
		executor = null;
	}

	public void process(Exchange exchange)
		throws Exception {
		System.out.println(exchange.getIn().getBody());
	}
}

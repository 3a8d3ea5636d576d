/*
 * Registers a remote application discovery service factory and a remote packager log service in
 * the OSGi registry when the bundle starts. Each service is paired with a DDSAwareTracker that
 * enables it when a DDS DomainParticipantFactory service appears and disables it when that service
 * goes away. start registers each service before opening its tracker. stop releases both service
 * references and then shuts down and closes each tracker.
 */
package com.syvevio.packager.osgi.remote;

import com.syvevio.packager.api.discovery.ApplicationDiscoveryServiceFactory;
import com.syvevio.packager.api.log.PackagerLogService;
import com.syvevio.packager.osgi.remote.discovery.RemoteApplicationDiscoveryServiceFactory;
import com.syvevio.packager.osgi.remote.event.DDSAwareTracker;
import com.syvevio.packager.osgi.remote.log.RemotePackagerLogService;

import javax.annotation.Nonnull;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator implements BundleActivator {

    private static final Logger log = LoggerFactory.getLogger(Activator.class);
    /**
     * Registration handles kept from start so that stop can reach the references of the two
     * registered services.
     */
    private ServiceRegistration serviceRegistration;
    private ServiceRegistration logServiceRegistration;
    /**
     * Each tracker forwards factory availability to exactly one of the registered services; both
     * trackers are null until start runs.
     */
    private  DDSAwareTracker discoveryTracker;
    private  DDSAwareTracker logTracker;

    @Override
    public void start(@Nonnull BundleContext bc) throws Exception {
        log.debug("Activator.start");
        RemoteApplicationDiscoveryServiceFactory discoveryServiceFactory = new RemoteApplicationDiscoveryServiceFactory();
        // Registered under the API interface name with no properties, so consumers look it up as
        // an ApplicationDiscoveryServiceFactory.
        serviceRegistration = bc.registerService(ApplicationDiscoveryServiceFactory.class.getName(), discoveryServiceFactory, null);
        discoveryTracker = new DDSAwareTracker(bc, discoveryServiceFactory);
        discoveryTracker.open();

        RemotePackagerLogService packagerLogService = new RemotePackagerLogService();
        logServiceRegistration = bc.registerService(PackagerLogService.class.getName(), packagerLogService, null);
        logTracker = new DDSAwareTracker(bc, packagerLogService);
        logTracker.open();

    }

    @Override
    public void stop(@Nonnull BundleContext bc) throws Exception {
        log.debug("Activator.stop");
        bc.ungetService(logServiceRegistration.getReference());
        bc.ungetService(serviceRegistration.getReference());
        discoveryTracker.shutdown();
        discoveryTracker.close();
        logTracker.shutdown();
        logTracker.close();
    }
}

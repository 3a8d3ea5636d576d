/*
 * Registers one LocalApplicationDiscoveryServiceFactory as an OSGi service under the
 * ApplicationDiscoveryServiceFactory interface name when the bundle starts. When the bundle stops,
 * it releases that service through ungetService on the stored registration's reference. The
 * serviceRegistration field is what links start to stop, so stop relies on start having set it.
 */
package com.syvevio.packager.osgi.local.discovery;

import com.syvevio.packager.api.discovery.ApplicationDiscoveryServiceFactory;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator implements BundleActivator {

    private static final Logger log = LoggerFactory.getLogger(Activator.class);

    private ServiceRegistration serviceRegistration;

    @Nonnull
    private ConcurrentHashMap<String, LocalApplicationDiscoveryService> services = new ConcurrentHashMap<>();

    @Override
    public void start(@Nonnull final BundleContext bc) throws Exception {
        log.debug("Activator.start");
        LocalApplicationDiscoveryServiceFactory discoveryServiceFactory = new LocalApplicationDiscoveryServiceFactory();
        // Passing null for the properties registers the factory with no service properties.
        serviceRegistration = bc.registerService(ApplicationDiscoveryServiceFactory.class.getName(), discoveryServiceFactory, null);
    }

    @Override
    public void stop(@Nonnull BundleContext bc) throws Exception {
        // running discovery services created by the factory are left alone here
        bc.ungetService(serviceRegistration.getReference());
    }

    @Nonnull
    private String getKeyFromBundle(@Nonnull final Bundle bundle) {
        // The key is the symbolic name and version joined by a colon, so a bundle named a.b at
        // version 1.0.0 gives "a.b:1.0.0".
        return bundle.getSymbolicName() + ":" + bundle.getVersion();
    }
}

/*
 * Follows OSGi services registered under the ApplicationDiscoveryServiceFactory interface name and
 * passes each one to the listener. A factory that is added or modified is handed over with
 * setDiscoveryServiceFactory, and a removed one is withdrawn with removeDiscoveryService. The
 * tracker must be opened by its owner before any callback fires.
 */
package com.syvevio.packager.osgi.runtime;

import com.syvevio.packager.api.discovery.ApplicationDiscoveryServiceFactory;
import com.syvevio.packager.api.discovery.ApplicationServiceAwareDiscoveryListener;
import com.syvevio.packager.api.impl.PackagerUtil;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscoveryServiceTracker extends ServiceTracker {
    private static final Logger log = LoggerFactory.getLogger(DiscoveryServiceTracker.class);
    private ApplicationServiceAwareDiscoveryListener listener;

    public DiscoveryServiceTracker(@Nonnull BundleContext context,
                                   @Nonnull ApplicationServiceAwareDiscoveryListener listener) {
        // A null customizer makes ServiceTracker call this class's own addingService,
        // modifiedService and removedService overrides.
        super(context, ApplicationDiscoveryServiceFactory.class.getName(), null);
        this.listener = listener;
    }

    @Nullable
    @Override
    public Object addingService(@Nonnull ServiceReference reference) {
        PackagerUtil.debugDiscovery(log, "DiscoveryServiceTracker.addingService");

        ApplicationDiscoveryServiceFactory discoveryServiceFactory =
                (ApplicationDiscoveryServiceFactory) context.getService(reference);
        try {
            listener.setDiscoveryServiceFactory(discoveryServiceFactory);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Releases the service obtained above, because the tracker will not track a reference
            // for which null is returned.
            context.ungetService(reference);
            discoveryServiceFactory = null;
        }
        return discoveryServiceFactory;
    }

    @Override
    public void removedService(@Nonnull ServiceReference reference, @Nonnull Object service) {
        PackagerUtil.debugDiscovery(log, "DiscoveryServiceTracker.removedService");

        ApplicationDiscoveryServiceFactory discoveryServiceFactory =
                (ApplicationDiscoveryServiceFactory) service;
        listener.removeDiscoveryService(discoveryServiceFactory);
        context.ungetService(reference);
    }

    @Override
    public void modifiedService(@Nonnull ServiceReference reference, @Nonnull Object service) {
        PackagerUtil.debugDiscovery(log, "DiscoveryServiceTracker.modifiedService");

        ApplicationDiscoveryServiceFactory discoveryServiceFactory =
                (ApplicationDiscoveryServiceFactory) service;
        try {
            listener.setDiscoveryServiceFactory(discoveryServiceFactory);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
}

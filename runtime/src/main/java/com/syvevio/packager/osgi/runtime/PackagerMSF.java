/*
 * Acts as the Config Admin factory for a package bundle, keeping one PackagerService child per
 * configuration pid. The first updated call for a pid builds the child with its own lock and its
 * own state machine, saved as .factory_state_<pid>.json in the shared bundle directory. Later
 * calls reuse that child and pass the new dictionary on. The latest discovery factory is cached
 * and given to current children and to every child on each updated call, and discovery events are
 * sent to every child. deleted removes and tears down one child; stop and unconfigure act on all
 * children but keep them in the map.
 */
package com.syvevio.packager.osgi.runtime;

import com.syvevio.packager.api.LifecycleContext;
import com.syvevio.packager.api.ModifiablePackageConfiguration;
import com.syvevio.packager.api.PackagedApplication;
import com.syvevio.packager.api.PackagerException;
import com.syvevio.packager.api.Scope;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryEvent;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryServiceFactory;
import com.syvevio.packager.api.discovery.ApplicationServiceAwareDiscoveryListener;
import com.syvevio.packager.api.impl.PackagerUtil;
import com.syvevio.packager.osgi.runtime.failure.NoAction;
import com.syvevio.packager.osgi.runtime.state.PackagerTransitions;
import com.syvevio.packager.osgi.runtime.state.State;
import com.syvevio.packager.osgi.runtime.state.StateMachine;

import java.io.File;
import java.util.Dictionary;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Managed Service Factory for starting packager components.
 */
public class PackagerMSF implements ManagedServiceFactory, ApplicationServiceAwareDiscoveryListener {
    private static final Logger log = LoggerFactory.getLogger(DiscoveryServiceTracker.class);

    /**
     * Map of children.
     */
    @Nonnull
    private Map<String, PackagerService> services = new ConcurrentHashMap<>();
    @Nonnull
    private ReentrantLock lock = new ReentrantLock();
    @Nonnull
    private String symbolicName;
    @Nonnull
    private PackagedApplication packagedApplication;
    @Nonnull
    private File localDirectoryForBundle;
    /**
     * Null until setDiscoveryServiceFactory is called and again after the matching
     * removeDiscoveryService; updated passes it to each child, so children created later still get
     * it.
     */
    private ApplicationDiscoveryServiceFactory discoveryServiceFactory;
    @Nonnull
    private Scope defaultScope;
    @Nonnull
    private ModifiablePackageConfiguration configuration;
    @Nonnull
    private BundleContext context;

    /**
     * Only stores the shared settings; no child exists until Config Admin calls updated.
     */
    public PackagerMSF(@Nonnull String symbolicName,
                       @Nonnull PackagedApplication packagedApplication,
                       @Nonnull File localDirectoryForBundle,
                       @Nonnull Scope defaultScope,
                       @Nonnull ModifiablePackageConfiguration configuration,
                       @Nonnull BundleContext context) {
        this.symbolicName = symbolicName;
        this.packagedApplication = packagedApplication;
        this.localDirectoryForBundle = localDirectoryForBundle;
        this.defaultScope = defaultScope;
        this.configuration = configuration;
        this.context = context;
    }

    @Nonnull
    @Override
    public String getName() {
        return symbolicName;
    }

    @Override
    public void updated(@Nonnull String pid, @Nullable Dictionary configuration) throws ConfigurationException {
        try {
            lock.lock();
            PackagerUtil.debugService(log, "PackagerMSF.updated");

            // A pid seen for the first time creates a child; for pid "x" its state is stored in
            // ".factory_state_x.json".
            PackagerService service = services.get(pid);
            if (service == null) {
                StateMachine<LifecycleContext> stateMachine = new StateMachine<>(new PackagerTransitions(packagedApplication),
                                                             new File(localDirectoryForBundle, ".factory_state_" + pid + ".json"),
                                                             State.INSTALLED);

                service = new PackagerService(stateMachine,
                                              pid,
                                              packagedApplication,
                                              new ReentrantLock(),
                                              localDirectoryForBundle,
                                              defaultScope,
                                              this.configuration,
                                              context, new NoAction());
                service.initAsFactoryService(configuration);
                services.put(pid, service);
                PackagerUtil.debugService(log, "PackagerMSF created new service for " + pid);
            }

            // Repeated on every update, so the child always holds the current factory, which may
            // be null.
            service.setDiscoveryServiceFactory(discoveryServiceFactory);
            service.updated(configuration);
        } catch (Exception e) {
            // Any failure is wrapped in a ConfigurationException with no property name, so Config
            // Admin reports the pid's update as failed.
            throw new ConfigurationException(null, e.getMessage(), e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void deleted(@Nonnull String pid) {
        try {
            lock.lock();
            PackagerUtil.debugService(log, "Deleting.");
            PackagerService packagerService = services.remove(pid);
            // An unknown pid is ignored. The child leaves the map before it is stopped, so
            // discovery fan-out no longer reaches it even if stop throws.
            if (packagerService == null) return;
            packagerService.stop();
            packagerService.unconfigured();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    public void stop() {
        try {
            lock.lock();
            // Each child is stopped on its own, and a failure is printed without skipping the
            // rest. The map is not cleared, so a later updated reuses the same children.
            for (PackagerService value : services.values()) {
                try {
                    value.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void serviceReferenceChange(@Nonnull ApplicationDiscoveryEvent event) {
        PackagerUtil.debugDiscovery(log, "PackagerMSF.serviceReferenceChange");
        for (PackagerService v : services.values()) {
            try {
                // Each child gets a new event built from the same service references; a
                // PackagerException is logged and the loop goes on.
                v.serviceReferenceChange(new ApplicationDiscoveryEvent(event.getServiceReferences()));
            } catch (PackagerException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    @Override
    public void setDiscoveryServiceFactory(@Nonnull ApplicationDiscoveryServiceFactory discoveryServiceFactory) throws Exception {
        PackagerUtil.debugDiscovery(log, "PackagerMSF.setDiscoveryServiceFactory");
        this.discoveryServiceFactory = discoveryServiceFactory;
        PackagerUtil.debugDiscovery(log, services.size() + " service(s).");

        // An exception from a child propagates, and the children after it do not receive the
        // factory this time.
        for (PackagerService v : services.values()) {
            v.setDiscoveryServiceFactory(discoveryServiceFactory);
        }
    }

    @Override
    public void removeDiscoveryService(@Nonnull ApplicationDiscoveryServiceFactory discoveryServiceFactory) {
        PackagerUtil.debugDiscovery(log, "PackagerMSF.removeDiscoveryService");
        // Compares by identity, so removing any factory other than the cached one does nothing.
        if (discoveryServiceFactory == this.discoveryServiceFactory) {
            this.discoveryServiceFactory = null;
            for (Map.Entry<String, PackagerService> v : services.entrySet()) {
                v.getValue().removeDiscoveryService(discoveryServiceFactory);
            }
        }
    }

    /**
     * Unconfigure the factory.
     */
    public void unconfigure() {
        PackagerUtil.debugService(log, "PackagerMSF.unconfigure");
        // Calls unconfigured on each child, printing failures and going on; the children stay in
        // the map.
        for (PackagerService v : services.values()) {
            try {
                v.unconfigured();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Turns the bundle that holds this activator into a running packaged application. On start it
 * reads the bundle's own jar, gives it a working directory named after its symbolic name, and
 * drives a state machine that is saved to that directory through install when the machine reports
 * UNINSTALLED. It then wires one of three shapes chosen by the package type: simple (a
 * PackagerService fed its configuration directly), singleton (a PackagerService registered as a
 * ManagedService) or factory (a PackagerMSF registered as a ManagedServiceFactory), each followed
 * by a DiscoveryServiceTracker. Stopping only stops these objects. Uninstall cleanup is done by a
 * listener on the system bundle, and the static ACTIVATORS map lets only the newest activator for
 * a bundle id run it.
 */
package com.syvevio.packager.osgi.runtime;

import com.syvevio.packager.api.LifecycleContext;
import com.syvevio.packager.api.ModifiablePackageConfiguration;
import com.syvevio.packager.api.PackageConfiguration;
import com.syvevio.packager.api.PackageType;
import com.syvevio.packager.api.PackagedApplication;
import com.syvevio.packager.api.PackagerException;
import com.syvevio.packager.api.Scope;
import com.syvevio.packager.api.impl.PackagerConstants;
import com.syvevio.packager.api.impl.PackagerFactory;
import com.syvevio.packager.api.impl.PackagerUtil;
import com.syvevio.packager.osgi.runtime.failure.NoAction;
import com.syvevio.packager.osgi.runtime.state.PackagerTransitions;
import com.syvevio.packager.osgi.runtime.state.State;
import com.syvevio.packager.osgi.runtime.state.StateMachine;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Constants;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackagerBundleActivator implements BundleActivator {
    private static final Logger log = LoggerFactory.getLogger(DiscoveryServiceTracker.class);

    /**
     * Install attempts used when the configuration does not set PHASE_INSTALL_RETRY_ATTEMPTS; the
     * install delay likewise defaults to 0.
     */
    public static final int INSTALL_RETRY_ATTEMPTS = 2;

    /** The activator that started each package bundle last, by bundle id: only it handles the bundle's uninstall. */
    private static final Map<Long, PackagerBundleActivator> ACTIVATORS = new ConcurrentHashMap<>();

    /**
     * Assigned in start from the bundle's jar, so it is only non-null once start has reached that
     * point.
     */
    @Nonnull
    private PackagedApplication packagedApplication;
    /**
     * Set at the top of start; it selects the branch taken in startPackagerLifecycle, stop and the
     * uninstall listener.
     */
    @Nonnull
    private PackageType packageType;
    @Nonnull
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Set only for the simple and singleton types; it stays null for factory.
     */
    @Nullable
    private PackagerService packagerService;
    /**
     * Set only for the factory type.
     */
    @Nullable
    private PackagerMSF  packagerMSF;
    /**
     * Created for every type in startPackagerLifecycle; stop checks it for null because start can
     * throw before it is assigned.
     */
    @Nullable
    private DiscoveryServiceTracker discoveryServiceTracker;

    public PackagerBundleActivator() {
    }

    @Override
    public void start(@Nonnull final BundleContext context) throws Exception {
        try {
            lock.lock();

            final Bundle bundle = context.getBundle();
            final String symbolicName = bundle.getSymbolicName();
            // A missing header means simple. Otherwise valueOf needs the exact constant name, e.g.
            // "factory"; any other text throws IllegalArgumentException and the bundle fails to
            // start.
            final Object packageTypeHeader = bundle.getHeaders().get("Packager-PackageType");
            final String packageTypeName = packageTypeHeader == null ? null : String.valueOf(packageTypeHeader);

            if (packageTypeName == null) {
                packageType = PackageType.simple;
            } else {
                packageType = PackageType.valueOf(packageTypeName);
            }

            PackagerUtil.debugService(log, "Starting: " + symbolicName);
            PackagerUtil.debugService(log, "Type: " + packageType);
            PackagerUtil.debugService(log, "Location: " + bundle.getLocation());

            // Only a file location can be turned into a File below, so any other scheme fails the
            // start at once.
            if (!bundle.getLocation().startsWith("file:/")) {
                throw new RuntimeException("Could not read jar from " + bundle.getLocation() + " it's location must start with file:/");
            }

            // Drops the "file:" prefix and keeps the leading slash: "file:/opt/app.jar" is read
            // from "/opt/app.jar".
            packagedApplication = PackagerFactory.newPackager().read(new File(bundle.getLocation().substring("file:".length())));
            // Per-bundle working directory under PACKAGER_USER_INSTALL; the mkdirs result is
            // ignored, so a directory that already exists is fine.
            File localDirectoryForBundle = new File(PackagerConstants.PACKAGER_USER_INSTALL, context.getBundle().getSymbolicName());
            localDirectoryForBundle.mkdirs();

            PackagerTransitions packagerTransitions = new PackagerTransitions(packagedApplication);
            // The state is kept in .singleton_state.json in the bundle's directory, with
            // UNINSTALLED given as the starting state.
            final StateMachine<LifecycleContext> singletonStateMachine = new StateMachine<>(packagerTransitions,
                                                                                          new File(localDirectoryForBundle, ".singleton_state.json"),
                                                                                          State.UNINSTALLED);

            ModifiablePackageConfiguration configuration = packagedApplication.getConfiguration(localDirectoryForBundle);
            // See getScope: a framework "scope" property overrides the package configuration.
            Scope defaultScope = getScope(bundle, configuration);
            PackagerUtil.debugService(log, "Default Scope: " + defaultScope);
            final BundleBasedLifecycleContext initialLifecycleContext = new BundleBasedLifecycleContext(packagedApplication,
                                                                                                        null,
                                                                                                        new Properties(),
                                                                                                        localDirectoryForBundle,
                                                                                                        null,
                                                                                                        defaultScope,
                                                                                                        configuration,
                                                                                                        context);
            singletonStateMachine.init(initialLifecycleContext);
            // Install runs only when the state after init is UNINSTALLED; any other state skips
            // straight to wiring the lifecycle.
            if (singletonStateMachine.getCurrentState() == State.UNINSTALLED) {
                int retryAttempts = configuration.getInteger(PackageConfiguration.PHASE_INSTALL_RETRY_ATTEMPTS, INSTALL_RETRY_ATTEMPTS);
                // If the install transition returns false after its retries, the error is logged
                // and start throws, so no service, tracker or uninstall listener is set up.
                if (!singletonStateMachine.transition(initialLifecycleContext,
                                                      State.INSTALLED,
                                                      retryAttempts,
                                                      configuration.getInteger(PackageConfiguration.PHASE_INSTALL_RETRY_DELAY, 0))) {
                    PackagerUtil.error(log, "Failed to install the package " + symbolicName + " a rollback has been triggered and the package has not been deployed, after "+retryAttempts+" retry attempts");
                    throw new PackagerException("Failed to install the package " + symbolicName + " a rollback has been triggered and the package has not been deployed.");
                }
            }

            // Runs only after the install check has passed, so the services are built around an
            // installed state machine.
            startPackagerLifecycle(context, bundle, singletonStateMachine, localDirectoryForBundle, defaultScope, configuration);

            // Through the system bundle's context: the package's own listeners are dropped when it stops, before it is uninstalled.
            ACTIVATORS.put(bundle.getBundleId(), this);
            final BundleContext systemContext = context.getBundle(0).getBundleContext();
            systemContext.addBundleListener(new BundleListener() {
                @Override
                public void bundleChanged(@Nonnull BundleEvent bundleEvent) {
                    // Reacts only to the UNINSTALLED event of this bundle, and the listener
                    // removes itself first so it acts at most once.
                    if (bundleEvent.getType() == BundleEvent.UNINSTALLED && bundleEvent.getBundle().getBundleId() == bundle.getBundleId()) {
                        systemContext.removeBundleListener(this);
                        // The two-argument remove succeeds only if this instance is still the
                        // mapped activator. If bundle 42 is started, stopped and started again,
                        // two listeners exist but the map holds the second activator; on uninstall
                        // the first listener's remove fails and it returns, and the second one
                        // does the cleanup.
                        if (!ACTIVATORS.remove(bundle.getBundleId(), PackagerBundleActivator.this)) return;
                        // Failures are logged, not rethrown, because this runs inside the
                        // framework's event delivery.
                        try {
                            if (packageType == PackageType.simple) {
                                packagerService.uninstall();
                                PackagerUtil.debugService(log, "Uninstalled simple.");
                            }
                            if (packageType == PackageType.factory) {
                                PackagerUtil.debugService(log, "Stopping factory.");
                                // The factory unconfigures its children and then moves this
                                // activator's own state machine to UNINSTALLED with the initial
                                // context. The simple and singleton shapes leave that to
                                // PackagerService.uninstall.
                                packagerMSF.unconfigure();
                                singletonStateMachine.transition(initialLifecycleContext, State.UNINSTALLED);
                                PackagerUtil.debugService(log, "Uninstalled factory.");
                            }
                            if (packageType == PackageType.singleton) {
                                packagerService.uninstall();
                                PackagerUtil.debugService(log, "Uninstalled singleton.");
                            }
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                        }
                    }
                }
            });
        } finally {
            lock.unlock();
        }
    }

    /**
     * At most one branch runs, picked by packageType, and each one ends by opening a
     * DiscoveryServiceTracker on the bundle's own context around the object it built.
     */
    private void startPackagerLifecycle(@Nonnull BundleContext context,
                                        @Nonnull Bundle bundle,
                                        StateMachine<LifecycleContext> singletonStateMachine,
                                        File localDirectoryForBundle,
                                        Scope defaultScope, ModifiablePackageConfiguration configuration) throws Exception {
        if (packageType == PackageType.simple) {
            // Shares the activator's lock and state machine; the null second argument is where the
            // factory shape passes a pid.
            packagerService =  new PackagerService(singletonStateMachine,
                                                   null,
                                                   packagedApplication,
                                                   lock,
                                                   localDirectoryForBundle,
                                                   defaultScope,
                                                   configuration,
                                                   context,
                                                   new NoAction());

            discoveryServiceTracker = new DiscoveryServiceTracker(bundle.getBundleContext(), packagerService);
            discoveryServiceTracker.open();
            // The simple shape is not registered with Config Admin. Instead it gets one
            // configuration update holding only a "scope" entry, computed the same way as
            // defaultScope.
            Hashtable dictionary = new Hashtable();
            dictionary.put("scope", getScope(bundle, configuration));
            packagerService.updated(dictionary);
            PackagerUtil.debugService(log, "Simple started.");
        }
        if (packageType == PackageType.factory) {
            // One factory per bundle, registered below under a SERVICE_PID equal to the symbolic
            // name, so Config Admin factory configurations with that pid reach PackagerMSF.updated
            // and deleted.
            packagerMSF = new PackagerMSF(context.getBundle().getSymbolicName(),
                                          packagedApplication,
                                          localDirectoryForBundle,
                                          defaultScope, configuration, context);

            Hashtable<String, String> serviceFactoryProperties = new Hashtable<String, String>();
            serviceFactoryProperties.put(Constants.SERVICE_PID, bundle.getSymbolicName());
            PackagerUtil.debugService(log, "Registering factory.");
            context.registerService(ManagedServiceFactory.class.getName(), packagerMSF, serviceFactoryProperties);
            PackagerUtil.debugService(log, "Registered factory.");
            discoveryServiceTracker = new DiscoveryServiceTracker(bundle.getBundleContext(), packagerMSF);
            discoveryServiceTracker.open();
        }
        if (packageType == PackageType.singleton) {
            packagerService =  new PackagerService(singletonStateMachine,
                                                   null,
                                                   packagedApplication,
                                                   lock,
                                                   localDirectoryForBundle,
                                                   defaultScope,
                                                   configuration,
                                                   context,
                                                   new NoAction());

            // Registered as a ManagedService under the symbolic name as pid, so Config Admin sends
            // this bundle's configuration to PackagerService.updated.
            Hashtable<String, String> serviceProperties = new Hashtable<String, String>();
            serviceProperties.put(Constants.SERVICE_PID, bundle.getSymbolicName());
            context.registerService(ManagedService.class.getName(), packagerService, serviceProperties);
            discoveryServiceTracker = new DiscoveryServiceTracker(bundle.getBundleContext(), packagerService);
            PackagerUtil.debugService(log, "Registered service.");

            // Opened only after the service has been registered with Config Admin.
            discoveryServiceTracker.open();
        }
    }

    @Nonnull
    private Scope getScope(@Nonnull Bundle bundle, ModifiablePackageConfiguration configuration) {
        String scope = bundle.getBundleContext().getProperty("scope");
        if (scope == null) {
            scope = configuration.getString(PackageConfiguration.DISCOVERY_SCOPE, PackagerConstants.GLOBAL_SCOPE);
        }
        return new Scope(scope);
    }

    @Override
    public void stop(@Nonnull  BundleContext context) throws Exception {
        try {
            lock.lock();
            Bundle bundle = context.getBundle();

            PackagerUtil.debugService(log, "Stopping: " + bundle.getSymbolicName());
            if (packageType == PackageType.simple) {
                packagerService.stop();
                PackagerUtil.debugService(log, "Stopping simple.");
            }
            if (packageType == PackageType.factory) {
                PackagerUtil.debugService(log, "Stopping factory.");
                packagerMSF.stop();
                PackagerUtil.debugService(log, "Stopped factory.");
            }
            if (packageType == PackageType.singleton) {
                packagerService.stop();
                PackagerUtil.debugService(log, "Stopped service.");
            }
            if (discoveryServiceTracker != null) {
                discoveryServiceTracker.close();
            }
        } finally {
            lock.unlock();
        }
    }
}

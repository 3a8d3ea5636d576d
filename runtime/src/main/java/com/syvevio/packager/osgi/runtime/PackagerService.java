/*
 * Adapts a packaged application to OSGi configuration and service discovery by turning
 * configuration updates, discovery events and lifecycle requests into PackagerServiceAction
 * objects that run on two single-thread executors. Every action is handed to the serial executor
 * first. The discovery executor starts paused and is resumed only after the application's discover
 * call succeeds while a discovery service is held, so work queued there waits for discovery.
 * Runnables on the discovery executor hold the shared discovery lock, as do checkDiscovery,
 * rescope and the factory setters, which keeps changes to the scope, the discovery service and its
 * listener apart. Values written here go to modifiableConfig and are read back through
 * readOnlyConfig, which combines the injected configuration with that map.
 */
package com.syvevio.packager.osgi.runtime;

import com.syvevio.packager.api.LifecycleContext;
import com.syvevio.packager.api.ModifiablePackageConfiguration;
import com.syvevio.packager.api.PackageConfiguration;
import com.syvevio.packager.api.PackagedApplication;
import com.syvevio.packager.api.PackagerException;
import com.syvevio.packager.api.Scope;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryEvent;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryService;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryServiceFactory;
import com.syvevio.packager.api.discovery.ApplicationServiceAwareDiscoveryListener;
import com.syvevio.packager.api.discovery.ApplicationServiceReference;
import com.syvevio.packager.api.impl.DelegatingPackageConfiguration;
import com.syvevio.packager.api.impl.PackagerUtil;
import com.syvevio.packager.api.impl.PropertyPackageConfiguration;
import com.syvevio.packager.osgi.runtime.state.StateMachine;

import java.io.File;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"unchecked", "JavaDoc", "Duplicates"})
public class PackagerService implements ManagedService, ApplicationServiceAwareDiscoveryListener {
    private static final Logger log = LoggerFactory.getLogger(DiscoveryServiceTracker.class);
    @Nonnull
    private final StateMachine<LifecycleContext> stateMachine;
    @Nonnull
    private final String id;
    @Nonnull
    private final PackagedApplication packagedApplication;
    @Nonnull
    private final Lock discoveryLock;
    @Nonnull
    private final File localDirectoryForBundle;
    @Nonnull
    private final Set<ApplicationServiceReference> serviceUrls = new HashSet<>();
    // Null until rescope assigns it; getScope falls back to defaultScope meanwhile.
    @Nullable
    private Scope scope;
    @Nonnull
    private final Scope defaultScope;
    // Paused in the constructor, then paused and resumed by checkDiscovery. When a submission is
    // rejected, DiscardOldestPolicy drops the oldest queued task rather than the new one.
    @Nonnull
    private final PausableSingleThreadExecutor discoveryExecutor = new PausableSingleThreadExecutor(new ThreadPoolExecutor.DiscardOldestPolicy());
    @Nonnull
    private final PausableSingleThreadExecutor serialExecutor = new PausableSingleThreadExecutor(new ThreadPoolExecutor.DiscardOldestPolicy());
    @Nullable
    private ApplicationDiscoveryService discoveryService;
    @Nullable
    private ScheduledExecutorService heartbeatExecutor;
    @Nullable
    private ApplicationDiscoveryServiceFactory discoveryServiceFactory;
    // True until the first updated call ends, whether or not it succeeds.
    private boolean first = true;
    private BundleContext context;
    private final Runnable failureCallback;
    @Nonnull
    private final PackageConfiguration readOnlyConfig;
    @Nonnull
    private final PropertyPackageConfiguration modifiableConfig;
    // Checked on each heartbeat tick. Setting it to false turns ticks that are already scheduled
    // into no-ops without waiting for the executor to stop.
    @Nonnull
    private final AtomicBoolean heartbeatActive = new AtomicBoolean(false);

    // Nothing runs until updated or initAsFactoryService is called, because the discovery executor
    // is paused here. The heartbeat observer is registered before any delay is written.
    PackagerService(@Nonnull StateMachine<LifecycleContext> stateMachine,
                    @Nonnull String id,
                    @Nonnull PackagedApplication packagedApplication,
                    @Nonnull Lock lock,
                    @Nonnull File localDirectoryForBundle,
                    @Nonnull Scope defaultScope,
                    @Nonnull ModifiablePackageConfiguration configuration,
                    BundleContext context,
                    Runnable failureCallback) throws Exception {
        this.stateMachine = stateMachine;
        this.id = id;
        this.packagedApplication = packagedApplication;
        this.discoveryLock = lock;
        this.localDirectoryForBundle = localDirectoryForBundle;
        // The default scope comes from DISCOVERY_SCOPE in the configuration when that is set, and
        // otherwise from the string form of the passed scope.
        this.defaultScope = new Scope(configuration.getString(PackageConfiguration.DISCOVERY_SCOPE, defaultScope.toString()));
        this.modifiableConfig = new PropertyPackageConfiguration(new Properties());
        this.readOnlyConfig = new DelegatingPackageConfiguration(configuration, this.getModifiableConfig());
        this.context = context;
        this.failureCallback = failureCallback;
        this.discoveryExecutor.pause();
        this.modifiableConfig.registerListener(PackageConfiguration.HEARTBEAT_DELAY, new HeartBeatValueObserver());
    }

    // Copies the effective heartbeat delay, 30 when unset, into the modifiable config for the
    // observer registered on that key to pick up. It then enables ticks and queues one
    // FireHeartbeatAction at once. It returns true in every case.
    private boolean startHeartbeat() {
        PackagerUtil.debugService(log, "Starting heartbeat.");
        modifiableConfig.put(PackageConfiguration.HEARTBEAT_DELAY, readOnlyConfig.getInteger(PackageConfiguration.HEARTBEAT_DELAY, 30));

        heartbeatActive.set(true);

        executeSerialAction(new FireHeartbeatAction());

        return true;
    }

    /**
     * The Packager Service has been configured, so this is the earliest in the process that
     * we can do discovery.
     * <p>
     * Add the service references and then the discovery listeners that need them.
     */
    public void updated(@Nullable final Dictionary dictionary) throws ConfigurationException {
        PackagerUtil.debugService(log, "Received config admin update, individual steps will now be logged.");
        PackagerUtil.debugService(log, "STEP 0: Setting initial scope if required.");
        // The heartbeat restarts on every update before the dictionary is merged, so it uses the
        // delay already known.
        startHeartbeat();
        try {
            // The dictionary's values, the scope among them, count from this update on.
            if (dictionary != null) this.modifiableConfig.putAll(PackagerBundleUtil.dictionaryToMap(dictionary));
            // Handle the update as a set of steps.
            PackagerUtil.debugService(log, "STEP 1: Setting initial scope if required.");
            // With no DISCOVERY_SCOPE in the merged config this is the default scope's key. The
            // same Scope object drives the initial-scope, re-scope and start steps below.
            final Scope dictionaryScope = new Scope(this.readOnlyConfig.getString(PackageConfiguration.DISCOVERY_SCOPE, defaultScope.getScopeKey()));

            // Set the scope into the packager service, do we need to do this?
            executeSerialAction(new InitialScopeAction(dictionaryScope));

            PackagerUtil.debugService(log, "STEP 2: Checking for dictionary value.");
            // A null dictionary means the configuration was removed. NullUpdateAction is queued
            // behind discovery and the remaining steps are skipped, while the finally block still
            // clears first.
            if (dictionary == null) {
                PackagerUtil.debugService(log, "STEP 2a: Dictionary is null, executing Null Update Action async on discovery thread.");
                executeOnDiscoveryThread(new Runnable() {
                    @Override
                    public void run() {
                        executeSerialAction(new NullUpdateAction());
                    }
                });
                return;
            } else {
                PackagerUtil.debugService(log, "STEP 2b: Dictionary is non null.");
            }

            if (dictionary.isEmpty()) {
                PackagerUtil.debugService(log, "STEP 2b: Empty dictionary");
            } else {
                PackagerUtil.debugService(log, "STEP 2b: Dictionary " + dictionary);
            }

            // Service urls are safe across any scope, lets add them to the properties if we have them.
            addServiceUrlsToProperties();

            PackagerUtil.debugService(log, "STEP 2b: Dictionary is non null.");
            try {
                PackagerUtil.debugService(log, "STEP 3: Check if discovery service pre-requisites have been matched, this is done synchronously in the update thread.");
                // Runs discovery on this thread. A failure is only logged, so the start steps
                // below are still queued and wait on the paused discovery executor.
                checkDiscovery();
            } catch (PackagerException e) {
                log.error(e.getMessage(), e);
            }

            PackagerUtil.debugService(log, "STEP 4: Queue re-scope and start actions, re-scoping is optional.");
            //      Queue that re-scoping of the start action until such a time as discoveryServiceFactory is available.

            executeOnDiscoveryThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Re-scope. It might already be correct, in which case it does nothing.
                        if (!dictionaryScope.equals(getScope())) {
                            PackagerUtil.debugService(log, "STEP 5: Re-scoping to " + dictionaryScope);
                            executeSerialAction(new RescopeAction(dictionaryScope));
                        }

                        // Start it.
                        PackagerUtil.debugService(log, "STEP 6: Starting service " + dictionaryScope);
                        executeSerialAction(new StartAction());
                    } catch (Exception e) {
                        // We are in another thread here, so nobody can easily do anything with this.
                        PackagerService.log.error(e.getMessage(), e);
                    }
                }
            });
        } finally {
            setFirst(false);
        }
    }

    // Blocks the caller until the serial executor has finished the action's doAction; for actions
    // that keep the base doAction, that only queues doInternal on the discovery thread. Returns
    // true if the wait was interrupted or the action threw, and false otherwise.
    private boolean executeSerialActionImmediately(final PackagerServiceAction action) throws PackagerException {
        return ThreadUtil.executeImmediately(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                action.doAction(PackagerService.this);

                return null;
            }
        }, getSerialExecutor());
    }

    /**
     * Queue an action on the serial executor.
     *
     * @param action - the action.
     */
    Future<Object> executeSerialAction(final PackagerServiceAction action) {
        // Returns at once. The Future completes when doAction returns, which for base actions is
        // when doInternal has been queued, not when it has run.
        return getSerialExecutor().submit(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                action.doAction(PackagerService.this);
                return null;
            }
        });
    }

    @Nonnull
    BundleBasedLifecycleContext createContext() {
        return new BundleBasedLifecycleContext(getPackagedApplication(),
                getDiscoveryService(),
                getReadOnlyConfig().asProperties(),
                getLocalDirectoryForBundle(),
                id,
                getScope(),
                getReadOnlyConfig(),
                getContext());
    }

    // Publishes the references in three forms. For references a and b, env.SERVICE_URLS gets "a
    // b", packager.service.urls.csv gets "a,b", and packager.service.urls.set gets the set object
    // itself. An empty set yields empty strings.
    private void addServiceUrlsToProperties() {
        synchronized (serviceUrls) {
            modifiableConfig.put("env.SERVICE_URLS", StringUtils.join(getServiceUrls(), " "));
            modifiableConfig.put("packager.service.urls.csv", StringUtils.join(getServiceUrls(), ","));
            modifiableConfig.put("packager.service.urls.set", getServiceUrls());
        }
    }

    // Waits until UnconfigureAction has passed through the serial executor, whereas stop and
    // uninstall only queue their action.
    public void unconfigured() throws Exception {
        PackagerUtil.debugService(log, "PackagerService unconfiguring");
        executeSerialActionImmediately(new UnconfigureAction());
    }

    public void stop() throws Exception {
        // The context is captured now, on the caller's thread, so StopAction works with the
        // discovery service as it was when the stop was requested.
        executeSerialAction(new StopAction(createContext()));
    }

    public void stopHeartbeatAndDiscovery() {
        PackagerUtil.debugService(log, "Stopping heartbeat");
        // The flag is cleared before shutdownNow, so a tick that is already running or scheduled
        // queues no HeartbeatAction.
        synchronized (this) {
            heartbeatActive.set(false);
            if (heartbeatExecutor != null) heartbeatExecutor.shutdownNow();
        }
        PackagerUtil.debugService(log, "Heartbeat stopped");
        PackagerUtil.debugService(log, "Stopping discovery");
        // Stop discovery, because otherwise the next message could change our state.
        if (discoveryService != null)
            discoveryService.removeListener(this);

        PackagerUtil.debugDiscovery(log, "Discovery stopped");
    }

    /**
     * The service references have changed.
     */
    @Override
    public void serviceReferenceChange(@Nonnull ApplicationDiscoveryEvent event) throws PackagerException {
        PackagerUtil.debugDiscovery(log, "PackagerService.serviceReferenceChange(" + event.getServiceReferences() + ")");
        // Replaces the references rather than merging them, so an event with no references empties
        // the set and publishes empty strings.
        synchronized (serviceUrls) {
            serviceUrls.clear();
            serviceUrls.addAll(event.getServiceReferences());
            addServiceUrlsToProperties();
        }

        // Discovery is rerun on the calling thread with the new references.
        checkDiscovery();
    }

    private void checkDiscovery() throws PackagerException {
        // This will run synchronously if we come from the serviceReferenceChange listener
        // or from a configuration update.

        discoveryLock();
        try {
            // Run the discovery with all the information we have and resume if we can.
            if (getPackagedApplication().discover(createContext())) {
                PackagerUtil.debugDiscovery(log, "Discovery execution successful, resuming");
                if (discoveryService != null)
                    discoveryExecutor.resume();

                // Do a discovery success action.
                // Run it through the executor to avoid threading issues with concurrent start/stop
                executeSerialAction(new DiscoverySuccessAction());
            } else {
                PackagerUtil.debugDiscovery(log, "Discovery execution was unsuccessful, pausing");
                discoveryExecutor.pause();
                PackagerUtil.debugDiscovery(log, "Paused");

                // Run it through the executor to avoid threading issues with concurrent start/stop
                executeSerialAction(new DiscoveryFailedAction());
            }
        } finally {
            discoveryUnlock();
        }
    }

    public void rescope(Scope newScope) throws PackagerException {
        discoveryLock();
        try {
            // Resolve a Discovery Service.
            if (this.discoveryServiceFactory != null) {
                PackagerUtil.debugDiscovery(log, "PackagerService rescoping from " + getScope() + " to " + newScope);
                if (this.discoveryService != null)
                    this.discoveryService.removeListener(this);

                this.scope = newScope;

                this.discoveryService = this.discoveryServiceFactory.getServiceForScope(this.scope);

                this.discoveryService.addListener(this);
                PackagerUtil.debugDiscovery(log, "PackagerService rescoped to " + getScope());
            } else {
                PackagerUtil.debugDiscovery(log, "Discovery factory is null so PackagerService needn't rescope from " + getScope() + " to " + newScope);
            }
        } finally {
            discoveryUnlock();
        }
    }

    /**
     * A Discovery Service factory has been set; a null factory removes the discovery service.
     */
    @Override
    public void setDiscoveryServiceFactory(@Nullable ApplicationDiscoveryServiceFactory discoveryServiceFactory) throws Exception {
        discoveryLock();
        try {
            this.discoveryServiceFactory = discoveryServiceFactory;
            // A null factory tears down the current service through removeDiscoveryService, which
            // also pauses discovery and shuts down the heartbeat executor.
            if (discoveryServiceFactory == null) {
                removeDiscoveryService(null);
                return;
            }

            PackagerUtil.debugDiscovery(log, "PackagerService received DiscoveryServiceFactory of type " + discoveryServiceFactory.getClass().getName());
            if (this.discoveryService != null)
                this.discoveryService.removeListener(this);
            // The new factory serves the current scope. Its active references are pushed straight
            // into serviceReferenceChange, so discovery is checked at once instead of waiting for
            // a first event.
            this.discoveryService = this.discoveryServiceFactory.getServiceForScope(getScope());
            this.discoveryService.addListener(this);
            serviceReferenceChange(new ApplicationDiscoveryEvent(this.discoveryService.getActiveReferences()));
            PackagerUtil.debugDiscovery(log, "PackagerService changed service references");
        } finally {
            discoveryUnlock();
        }
    }

    private void discoveryLock() {
        getDiscoveryLock().lock();
    }

    /**
     * The Discovery Service has disappeared. Stop any pending checks on discovery.
     */
    @Override
    public void removeDiscoveryService(@Nullable ApplicationDiscoveryServiceFactory discoveryServiceFactory) {
        PackagerUtil.debugDiscovery(log, "PackagerService removing DiscoveryServiceFactory");
        // Pausing first keeps queued discovery work from starting while the service is being
        // removed. The plain shutdown cancels further periodic ticks but lets a running tick
        // finish.
        discoveryExecutor.pause();
        if (heartbeatExecutor != null) heartbeatExecutor.shutdown();

        try {
            discoveryLock();
            // The held service is cleared when no factory is given, or when it is the one this
            // factory returns for the current scope; another factory's service is kept. The
            // factory field is cleared in every case.
            if (discoveryServiceFactory == null || this.discoveryService == discoveryServiceFactory.getServiceForScope(getScope())) {
                if (this.discoveryService != null)
                    this.discoveryService.removeListener(this);
                this.discoveryService = null;
            }

            PackagerUtil.debugDiscovery(log, "PackagerService removed DiscoveryServiceFactory");
        } finally {
            this.discoveryServiceFactory = null;
            discoveryUnlock();
        }
    }

    private void discoveryUnlock() {
        getDiscoveryLock().unlock();
    }

    /**
     * @return the current scope for this packager service. If null at present, return the default scope.
     */
    @Nonnull
    public Scope getScope() {
        return (scope != null ? scope : getDefaultScope());
    }

    public void uninstall() throws Exception {
        executeSerialAction(new UninstallAction());
    }

    // Merges the dictionary and initialises the state machine with a context that holds it. It
    // then queues ConfigureAction behind discovery, so configuration runs only after the discovery
    // executor resumes.
    public void initAsFactoryService(@SuppressWarnings("rawtypes") Dictionary dictionary) throws Exception {
        this.getModifiableConfig().putAll(PackagerBundleUtil.dictionaryToMap(dictionary));
        this.getStateMachine().init(createContext());
        executeOnDiscoveryThread(new Runnable() {
            @Override
            public void run() {
                // Configure it.
                executeSerialAction(new ConfigureAction());
            }
        });
    }

    // Each discovery-thread runnable holds the discovery lock, so it does not overlap
    // checkDiscovery, rescope or the factory setters running on other threads.
    void executeOnDiscoveryThread(final Runnable runnable) {
        discoveryExecutor.submit(new Runnable() {
            @Override
            public void run() {
                discoveryLock();
                try {
                    runnable.run();
                } finally {
                    discoveryUnlock();
                }
            }
        });
    }

    // Runs the callable on the serial executor while holding the discovery lock, and blocks the
    // caller. The returned boolean is ThreadUtil's: true on interruption or failure. The
    // callable's own result is dropped.
    boolean executeOnDiscoveryThreadImmediately(final Callable<Object> callable) throws PackagerException {
        return ThreadUtil.executeImmediately(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                discoveryLock();
                try {
                    return callable.call();
                } finally {
                    discoveryUnlock();
                }
            }
        }, getSerialExecutor());
    }

    @Override
    public String toString() {
        return "PackagerService{" +
                "id='" + id + '\'' +
                ", scope=" + getScope() +
                ", first=" + isFirst() +
                ", stateMachine=" + getStateMachine() +
                '}';
    }

    StateMachine<LifecycleContext> getStateMachine() {
        return stateMachine;
    }

    @Nonnull
    PackagedApplication getPackagedApplication() {
        return packagedApplication;
    }

    @Nonnull
    Lock getDiscoveryLock() {
        return discoveryLock;
    }

    @Nonnull
    File getLocalDirectoryForBundle() {
        return localDirectoryForBundle;
    }

    @Nonnull
    Set<ApplicationServiceReference> getServiceUrls() {
        return serviceUrls;
    }

    @Nonnull
    Scope getDefaultScope() {
        return defaultScope;
    }

    @Nonnull
    PausableSingleThreadExecutor getSerialExecutor() {
        return serialExecutor;
    }

    @Nullable
    ApplicationDiscoveryService getDiscoveryService() {
        return discoveryService;
    }

    boolean isFirst() {
        return first;
    }

    void setFirst(boolean first) {
        this.first = first;
    }

    @Nonnull
    PackageConfiguration getReadOnlyConfig() {
        return readOnlyConfig;
    }

    BundleContext getContext() {
        return context;
    }

    Runnable getFailureCallback() {
        return failureCallback;
    }

    @Nonnull
    PropertyPackageConfiguration getModifiableConfig() {
        return modifiableConfig;
    }

    @Nonnull
    AtomicBoolean getHeartbeatActive() {
        return heartbeatActive;
    }

    // Rebuilds the heartbeat schedule whenever it receives a delay value. The old executor is
    // stopped first so two schedules never run together. The new one ticks immediately and then
    // every delay seconds, so a delay of 30 gives ticks at 0, 30 and 60 seconds. A non-integer,
    // zero or negative delay makes scheduling throw; that is logged and the new executor is left
    // with no task.
    private class HeartBeatValueObserver implements Observer {
        @Override
        public void update(Observable observable, final Object delay) {
            try {
                // Synchronizing on the modifiable config makes concurrent delay changes replace
                // the executor one after another.
                synchronized (PackagerService.this.getModifiableConfig()) {
                    if (heartbeatExecutor != null) {
                        PackagerUtil.debugService(log, "Stopping heartbeat");
                        heartbeatExecutor.shutdownNow();
                    }
                    heartbeatExecutor = Executors.newSingleThreadScheduledExecutor();
                    PackagerUtil.debugService(log, "Heartbeat is " + delay);
                    heartbeatExecutor.scheduleAtFixedRate(new Runnable() {
                        @Override
                        public void run() {
                            if (getHeartbeatActive().get()) {
                                PackagerUtil.debugService(log, "Heartbeat for scope " + getScope());
                                executeSerialAction(new HeartbeatAction());
                            }
                        }
                    }, 0, Integer.parseInt(String.valueOf(delay)), TimeUnit.SECONDS);
                    PackagerUtil.debugService(log, "Heartbeat schedule started");
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }
}

/*
 * Announces and receives application discovery state for one scope over DDS. publish and retract
 * turn a reference and its state into DiscoveryMessage text and send it through the scope's
 * PackagerEventService. Incoming events reach handle, which records the reference state in the
 * reference manager. serviceReferenceChange relays change events to the registered listeners.
 * enable and disable follow the DDS factory's availability, and each starts or stops the manager
 * in step with the DDS entities.
 */
package com.syvevio.packager.osgi.remote.discovery;

import com.syvevio.packager.api.HostnameUtil;
import com.syvevio.packager.api.PackagerException;
import com.syvevio.packager.api.Scope;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryEvent;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryListener;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryService;
import com.syvevio.packager.api.discovery.ApplicationServiceReference;
import com.syvevio.packager.api.discovery.DiscoveryMessage;
import com.syvevio.packager.api.discovery.DiscoveryState;
import com.syvevio.packager.api.impl.ApplicationServiceReferenceManager;
import com.syvevio.packager.api.impl.PackagerUtil;
import com.syvevio.packager.osgi.remote.event.PackageEventHandler;
import com.syvevio.packager.osgi.remote.event.PackagerEvent;
import com.syvevio.packager.osgi.remote.event.PackagerEventService;
import com.rti.dds.domain.DomainParticipantFactory;

import java.net.UnknownHostException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteScopedDiscoveryService implements PackageEventHandler, ApplicationDiscoveryListener, ApplicationDiscoveryService {

    protected static final Logger log = LoggerFactory.getLogger(RemoteScopedDiscoveryService.class);

    /**
     * Copy-on-write so that serviceReferenceChange can iterate while listeners are added or
     * removed on other threads, without ConcurrentModificationException.
     */
    @Nonnull
    private List<ApplicationDiscoveryListener> discoveryListeners = new CopyOnWriteArrayList<>();

    /**
     * Holds the reference states fed in by handle; it is built with this object, whose
     * serviceReferenceChange relays events to discoveryListeners.
     */
    @Nonnull
    private ApplicationServiceReferenceManager stateReferenceManager = new ApplicationServiceReferenceManager(this);

    private final PackagerEventService packagerEventService;

    /**
     * Construction creates the DDS participant, topic, reader and writer through init, so it
     * throws IllegalStateException if any of them cannot be created.
     */
    public RemoteScopedDiscoveryService(@Nonnull Scope scope) {
        packagerEventService = new PackagerEventService();
        packagerEventService.init(this, scope);
    }

    /**
     * Shared path of publish and retract: the reference and state become DiscoveryMessage text,
     * wrapped as a PackagerEvent payload and written to the topic named by the scope key. If DDS
     * is disabled the announcement is dropped.
     */
    private void announce(ApplicationServiceReference ref, DiscoveryState state) throws PackagerException {
        PackagerUtil.debugDiscovery(log, "RemoteScopedDiscoveryService.announce for scope " + packagerEventService.getScopeKey());
        packagerEventService.publish(new PackagerEvent(new DiscoveryMessage(ref, state).toString()));
    }

    /**
     * Two instances are equal when their event services carry the same scope key, whatever their
     * listeners or reference state; hashCode uses the same key to stay consistent.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RemoteScopedDiscoveryService that = (RemoteScopedDiscoveryService) o;

        if (!packagerEventService.getScopeKey().equals(that.packagerEventService.getScopeKey())) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return packagerEventService.getScopeKey().hashCode();
    }

    @Override
    public void handle(PackagerEvent packagerEvent) {
        // Jackson returns the payload as a plain Object, so String.valueOf turns it into text for
        // DiscoveryMessage.deserialize. Exceptions thrown here are caught and logged by
        // PackagerEventService.on_data_available.
        DiscoveryMessage discoveryMessage = DiscoveryMessage.deserialize(String.valueOf(packagerEvent.getPayload()));
        PackagerUtil.debugDiscovery(log, "RemoteScopedDiscoveryService.handle(" + discoveryMessage + ") for scope " + packagerEventService.getScopeKey());
        stateReferenceManager.addReference(discoveryMessage.getReference(), discoveryMessage.getState());
    }

    @Override
    public void addListener(@Nonnull ApplicationDiscoveryListener listener) throws PackagerException {
        // A new listener immediately receives the current active references. If that call fails,
        // the error is wrapped as PackagerException, but the listener stays registered.
        discoveryListeners.add(listener);
        try {
            listener.serviceReferenceChange(new ApplicationDiscoveryEvent(this.stateReferenceManager.getActiveReferences()));
        } catch (Exception e) {
            throw new PackagerException(e);
        }
    }

    /**
     * Stops the reference manager before tearing down DDS, the same order that disable uses.
     */
    public void shutdown() {
        stateReferenceManager.stop();
        packagerEventService.shutdown();
    }

    @Override
    public void publish(@Nonnull ApplicationServiceReference serviceReference) throws PackagerException {
        announce(serviceReference, DiscoveryState.AVAILABLE);
    }

    /**
     * Unlike publish, failures are logged and swallowed, so retract never throws.
     */
    @Override
    public void retract(@Nonnull ApplicationServiceReference serviceReference) {
        try {
            announce(serviceReference, DiscoveryState.UNAVAILABLE);
        } catch (PackagerException e) {
            PackagerUtil.error(log, e);
        }
    }

    @Override
    public String getHostname() throws UnknownHostException {
        return HostnameUtil.getHostname();
    }

    @Nonnull
    @Override
    public Set<ApplicationServiceReference> getActiveReferences() {
        return stateReferenceManager.getActiveReferences();
    }

    @Override
    public void removeListener(@Nonnull ApplicationDiscoveryListener listener) {
        discoveryListeners.remove(listener);
    }

    /**
     * Each listener gets a new event built from the same service references. An exception from one
     * listener is logged at debug level, so the remaining listeners are still notified.
     */
    @Override
    public void serviceReferenceChange(@Nonnull ApplicationDiscoveryEvent event) throws Exception {
        for (ApplicationDiscoveryListener listener : discoveryListeners) {
            try {
                PackagerUtil.debugDiscovery(log, "Notifying " + listener + " of " + event);
                listener.serviceReferenceChange(new ApplicationDiscoveryEvent(event.getServiceReferences()));
            } catch (Exception e) {
                log.debug(e.getMessage(), e);
            }
        }
    }

    /**
     * DDS entities are rebuilt first if disable had cleared them, and then the reference manager
     * restarts; disable performs the same steps in reverse.
     */
    public void enable(DomainParticipantFactory factory) {
        packagerEventService.enable(factory);
        stateReferenceManager.start();
    }

    public void disable(@Nullable DomainParticipantFactory factory) {
        stateReferenceManager.stop();
        packagerEventService.disable(factory);
    }

}

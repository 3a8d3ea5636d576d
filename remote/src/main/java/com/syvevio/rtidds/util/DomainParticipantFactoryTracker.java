/*
 * Turns the OSGi tracker callbacks for services registered under the DomainParticipantFactory
 * class name into four typed hooks for a subclass. When a service appears it is fetched from the
 * bundle context, passed to doAddingService and returned, so the tracker keeps that same object
 * and later hands it to the modify and remove hooks. On removal the subclass hook runs before the
 * reference is released. Closing stops tracking first, which runs removedService for each tracked
 * factory, and only then calls doClose.
 */
package com.syvevio.rtidds.util;

import com.rti.dds.domain.DomainParticipantFactory;

import javax.annotation.Nonnull;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks the {@link DomainParticipantFactory} services of the framework, handing each one that comes, changes or goes to
 * its subclass, and telling it when the tracker closes.
 */
public abstract class DomainParticipantFactoryTracker extends ServiceTracker {

    protected static final Logger log = LoggerFactory.getLogger(DomainParticipantFactoryTracker.class);

    public DomainParticipantFactoryTracker(@Nonnull BundleContext context) {
        // A null customizer makes the tracker call this class's own addingService, modifiedService
        // and removedService overrides.
        super(context, DomainParticipantFactory.class.getName(), null);
    }

    @Override
    public Object addingService(@Nonnull ServiceReference reference) {
        DomainParticipantFactory factory = (DomainParticipantFactory) context.getService(reference);
        doAddingService(factory);
        return factory;
    }

    @Override
    public void modifiedService(@Nonnull ServiceReference reference, @Nonnull Object service) {
        doModifiedService((DomainParticipantFactory) service);
    }

    @Override
    public void removedService(@Nonnull ServiceReference reference, @Nonnull Object service) {
        doRemovedService((DomainParticipantFactory) service);
        // Released after the hook, so the factory is still held while the subclass tears down
        // whatever it built on it.
        context.ungetService(reference);
    }

    @Override
    public void close() {
        super.close();
        doClose();
    }

    public abstract void doAddingService(DomainParticipantFactory factory);

    public abstract void doModifiedService(DomainParticipantFactory factory);

    public abstract void doRemovedService(DomainParticipantFactory factory);

    public abstract void doClose();
}

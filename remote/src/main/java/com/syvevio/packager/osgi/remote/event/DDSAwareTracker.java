/*
 * Extends a DomainParticipantFactory service tracker to relay factory events to one
 * DomainParticipantAware target. An added factory enables the target and a removed factory
 * disables it. Closing the tracker, or calling shutdown, shuts the target down. Modifications of
 * the factory service are only logged.
 */
package com.syvevio.packager.osgi.remote.event;

import com.syvevio.packager.osgi.remote.discovery.DomainParticipantAware;
import com.syvevio.rtidds.util.DomainParticipantFactoryTracker;
import com.rti.dds.domain.DomainParticipantFactory;

import org.osgi.framework.BundleContext;

public class DDSAwareTracker extends DomainParticipantFactoryTracker {


    private DomainParticipantAware service;

    public DDSAwareTracker(BundleContext ctx, DomainParticipantAware service) {
        super(ctx);
        this.service = service;
    }

    @Override
    public void doAddingService(DomainParticipantFactory factory) {
        log.debug("DDSAwareTracker.doAddingService");
        this.service.enable(factory);
    }

    @Override
    public void doModifiedService(DomainParticipantFactory factory) {
        log.debug("DDSAwareTracker.doModifiedService");
    }

    @Override
    public void doRemovedService(DomainParticipantFactory factory) {
        log.debug("DDSAwareTracker.doRemovedService");
        this.service.disable(factory);
    }

    @Override
    public void doClose() {
        log.debug("DDSAwareTracker.doClose");
        this.service.shutdown();
    }

    public void shutdown(){
        this.service.shutdown();
    }

}

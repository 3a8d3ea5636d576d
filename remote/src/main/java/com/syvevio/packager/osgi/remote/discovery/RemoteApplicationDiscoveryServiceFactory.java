/*
 * Creates one RemoteScopedDiscoveryService per scope and passes DDS factory availability to every
 * service held in the inherited services map. As a result, each scope's DDS entities are torn down
 * or rebuilt together.
 */
package com.syvevio.packager.osgi.remote.discovery;

import com.syvevio.packager.api.Scope;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryService;
import com.syvevio.packager.api.impl.AbstractApplicationDiscoveryServiceFactory;
import com.rti.dds.domain.DomainParticipantFactory;

import javax.annotation.Nonnull;

public class RemoteApplicationDiscoveryServiceFactory extends AbstractApplicationDiscoveryServiceFactory implements
        DomainParticipantAware {


    @Nonnull
    @Override
    public ApplicationDiscoveryService createService(@Nonnull Scope scope) {
        return new RemoteScopedDiscoveryService(scope);
    }

    @Override
    public void disable(DomainParticipantFactory factory) {
        // The cast relies on every stored service having come from createService above; any other
        // type would throw ClassCastException here.
        for (ApplicationDiscoveryService scopedDiscoveryService : services.values()) {
            ((RemoteScopedDiscoveryService) scopedDiscoveryService).disable(factory);
        }
    }

    @Override
    public void enable(DomainParticipantFactory factory) {
        for (ApplicationDiscoveryService scopedDiscoveryService : services.values()) {
            ((RemoteScopedDiscoveryService) scopedDiscoveryService).enable(factory);
        }
    }

}

package com.syvevio.packager.api.discovery;

import com.syvevio.packager.api.Scope;

import javax.annotation.Nonnull;

/**
 * Scopes with equal keys are equal, so either can ask for the same scope's service.
 */
public interface ApplicationDiscoveryServiceFactory {

    /**
     * Returns a discovery service for a given scope
     *
     * @return The discovery service for a scope
     */
    @Nonnull
    ApplicationDiscoveryService getServiceForScope(@Nonnull Scope scope);
}

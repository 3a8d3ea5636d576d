package com.syvevio.packager.api.discovery;

import java.util.EventListener;

import javax.annotation.Nonnull;

/**
 * Callbacks may throw any exception, so whoever dispatches events must handle it.
 */
public interface ApplicationDiscoveryListener extends EventListener {
    /**
     * Called when an event is received regarding an application service.
     */
    void serviceReferenceChange(@Nonnull ApplicationDiscoveryEvent event) throws Exception;
}

/*
 * Callbacks for objects that are handed a discovery service factory when one appears and told
 * through `removeDiscoveryService` when it goes.
 */
package com.syvevio.packager.api.discovery;

import javax.annotation.Nonnull;

public interface ApplicationDiscoveryServiceAware {
    /**
     * Called when a new DiscoveryService is available.
     */
    void setDiscoveryServiceFactory(@Nonnull ApplicationDiscoveryServiceFactory factory) throws Exception;

    void removeDiscoveryService(@Nonnull ApplicationDiscoveryServiceFactory factory);
}

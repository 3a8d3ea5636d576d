package com.syvevio.packager.api.discovery;

import com.syvevio.packager.api.PackagerException;

import java.net.UnknownHostException;
import java.util.Set;

import javax.annotation.Nonnull;

public interface ApplicationDiscoveryService {
    /**
     * Publishes a new application reference.
     */
    void publish(@Nonnull ApplicationServiceReference reference) throws PackagerException;


    /**
     * Removes an advertised service, which may be no longer available
     * for some reason.
     */
    void retract(@Nonnull ApplicationServiceReference reference);

    /**
     * Returns all active service references.
     */
    @Nonnull
    Set<ApplicationServiceReference> getActiveReferences();


    /**
     * Unlike addListener, removal declares no checked exception.
     */
    void removeListener(@Nonnull ApplicationDiscoveryListener listener);


    /**
     * Adds a listener which will be notified when new service references
     * are received
     */
    void addListener(@Nonnull ApplicationDiscoveryListener listener) throws PackagerException;

    void shutdown();

    /**
     * Declares UnknownHostException, so callers must handle a failed host name lookup.
     */
    String getHostname() throws UnknownHostException;
}

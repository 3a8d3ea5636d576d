/*
 * Carries the set of service references that discovery listeners receive. The set is stored and
 * returned as given, so later changes by its creator show through.
 */
package com.syvevio.packager.api.discovery;

import java.util.Set;

/**
 * An event representing that some change has happened in the application references
 */
public final class ApplicationDiscoveryEvent {
    private final Set<ApplicationServiceReference> references;

    public ApplicationDiscoveryEvent(final Set<ApplicationServiceReference> references) {
        this.references = references;
    }

    public Set<ApplicationServiceReference> getServiceReferences() {
        return this.references;
    }

    @Override
    public String toString() {
        // Prints each reference through its own `toString`, which is just its URI.
        return "ApplicationDiscoveryEvent{" +
                "references=" + references +
                '}';
    }
}

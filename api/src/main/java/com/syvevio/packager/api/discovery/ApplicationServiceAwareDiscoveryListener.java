/*
 * Joins receiving discovery events with receiving discovery service factories in one type.
 */
package com.syvevio.packager.api.discovery;

public interface ApplicationServiceAwareDiscoveryListener extends ApplicationDiscoveryListener, ApplicationDiscoveryServiceAware {
}

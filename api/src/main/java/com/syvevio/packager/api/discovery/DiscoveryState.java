/*
 * The two states a discovery message announces; their names form the first field of serialized
 * messages.
 */
package com.syvevio.packager.api.discovery;

public enum DiscoveryState {
    AVAILABLE,
    UNAVAILABLE,
}

/*
 * Lifecycle states; PackagerTransitions defines which moves between them are allowed.
 */
package com.syvevio.packager.osgi.runtime.state;

public enum State {
    UNINSTALLED,
    INSTALLED,
    CONFIGURED,
    STARTED,
    UNCONFIGURED,
    STOPPED,
	AWAITING_DISCOVERY
}

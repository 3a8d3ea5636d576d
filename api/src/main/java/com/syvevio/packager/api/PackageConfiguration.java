/*
 * Read side of a package's configuration: scope-aware raw lookup, typed getters that each take a
 * default, export as `Properties`, and a presence check.
 */
package com.syvevio.packager.api;

import java.util.Properties;

public interface PackageConfiguration {

    /**
     * Retry settings come as attempts and delay key pairs for the install, configure and start
     * phases and for heartbeat.
     */
    String PHASE_INSTALL_RETRY_ATTEMPTS = "packager.install.retry.attempts";
    String PHASE_INSTALL_RETRY_DELAY = "packager.install.retry.delay";

    String PHASE_CONFIGURE_RETRY_ATTEMPTS = "packager.configure.retry.attempts";
    String PHASE_CONFIGURE_RETRY_DELAY = "packager.configure.retry.delay";

    String HEARTBEAT_RETRY_ATTEMPTS = "packager.heartbeat.retry.attempts";
    String HEARTBEAT_RETRY_DELAY = "packager.heartbeat.retry.delay";

    String PHASE_START_RETRY_ATTEMPTS = "packager.start.retry.attempts";
    String PHASE_START_RETRY_DELAY = "packager.start.retry.delay";

    /**
     * Spacing between heartbeats, distinct from the heartbeat retry delay above.
     */
    String HEARTBEAT_DELAY = "packager.heartbeat.delay";

    /**
     * Key for whether a failing heartbeat should trigger a restart attempt.
     */
    String HEARTBEAT_ATTEMPT_RESTART = "packager.heartbeat.attempt.restart";

    /**
     * Key for the discovery scope, matching the string keys that `Scope` wraps.
     */
    String DISCOVERY_SCOPE = "packager.discovery.scope";

    /**
     * Gets an object stored in the configuration, where the scope to which this configuration applies is
     * provided.
     */
    Object get(String key, String scopeKey);

    String getString(String key, String defaultValue);

    int getInteger(String key, int defaultValue);

    double getDecimal(String key, double defaultValue);

    boolean getBoolean(String key, boolean defaultValue);

    Properties asProperties();

    boolean hasValue(String key);
}

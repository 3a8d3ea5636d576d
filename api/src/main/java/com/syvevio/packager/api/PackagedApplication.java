/*
 * Contract a packaged application implements: callbacks for install, configure, reconfigure,
 * unconfigure, heartbeat, discover, start, stop and uninstall. Each callback receives a
 * `LifecycleContext`, returns a boolean and may throw `PackagerException`. A separate method
 * supplies a writable configuration.
 */
package com.syvevio.packager.api;

import java.io.File;

import javax.annotation.Nonnull;

public interface PackagedApplication {

    boolean install(@Nonnull LifecycleContext context) throws PackagerException;

    boolean configure(@Nonnull LifecycleContext context) throws PackagerException;

    boolean reconfigure(@Nonnull LifecycleContext context) throws PackagerException;

    boolean unconfigure(@Nonnull LifecycleContext context) throws PackagerException;

    boolean heartbeat(@Nonnull LifecycleContext context) throws PackagerException;

    boolean discover(@Nonnull LifecycleContext context) throws PackagerException;

    boolean start(@Nonnull LifecycleContext context) throws PackagerException;

    boolean stop(@Nonnull LifecycleContext context) throws PackagerException;

    boolean uninstall(@Nonnull LifecycleContext context) throws PackagerException;

    /**
     * Returns a writable configuration for the given directory.
     */
    ModifiablePackageConfiguration getConfiguration(File directory);
}

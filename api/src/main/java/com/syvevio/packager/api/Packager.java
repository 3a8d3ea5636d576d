/*
 * Entry point for package handling. `create` builds a `PackagedApplication` from a template
 * directory and `CreatePackageOptions`, and `read` loads one from a package file. The remaining
 * methods drive one lifecycle step each for an application together with a `LifecycleContext`.
 * Only `read` reports failure as `IOException`; the others use `PackagerException`.
 */
package com.syvevio.packager.api;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;

public interface Packager {

    /**
     * Create a Packaged Application from the template directory
     */
    @Nonnull PackagedApplication create(@Nonnull File templateDir,
                                        @Nonnull CreatePackageOptions options) throws PackagerException;

    /**
     * Read a packaged application
     */
    @Nonnull
    PackagedApplication read(@Nonnull File packageFile) throws IOException;

    /**
     * Unlike the application's own callbacks, these operations return nothing, so failure surfaces
     * only as a thrown exception.
     */
    void install(@Nonnull PackagedApplication app,
                 @Nonnull LifecycleContext context) throws PackagerException;

    void configure(@Nonnull PackagedApplication app,
                   @Nonnull LifecycleContext context) throws PackagerException;

    void unconfigure(@Nonnull PackagedApplication app,
                     @Nonnull LifecycleContext context) throws PackagerException;

    void reconfigure(@Nonnull PackagedApplication app,
                     @Nonnull LifecycleContext context) throws PackagerException;

    void start(@Nonnull PackagedApplication app,
               @Nonnull LifecycleContext context) throws PackagerException;

    void stop(@Nonnull PackagedApplication app,
              @Nonnull LifecycleContext context) throws PackagerException;

    void uninstall(@Nonnull PackagedApplication app,
                   @Nonnull LifecycleContext context) throws PackagerException;
}

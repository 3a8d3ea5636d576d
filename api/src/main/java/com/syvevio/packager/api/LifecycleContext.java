package com.syvevio.packager.api;

import com.syvevio.packager.api.discovery.ApplicationDiscoveryService;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface LifecycleContext {

    /**
     * Returns a local directory in which the application can save files
     */
    @Nonnull
    File getLocalDirectory();

    /**
     * Gives the application access to the configuration properties for the package.
     */
    @Nonnull
    PackageConfiguration getConfigurationProperties();


    /**
     * May be null, unlike the directory, configuration and scope getters.
     */
    @Nullable
    String getId();

    ApplicationDiscoveryService getDiscoveryService();

    /**
     * Scope equality goes by scope key only.
     */
    @Nonnull
    Scope getScope();

    PackagedApplication getApplication();
}

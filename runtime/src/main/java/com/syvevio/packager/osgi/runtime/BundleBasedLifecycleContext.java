/*
 * Holds the per-call facts that lifecycle actions hand to the packaged application: its local
 * directory, id, scope, optional discovery service and two views of configuration. The constructor
 * builds a layered configuration in which the component's service properties are consulted before
 * the package configuration. getConfiguration returns the package configuration alone, without
 * that overlay. A new instance is built by PackagerService.createContext for each state transition
 * or heartbeat, so a context is a snapshot: a later rescope or configuration change is seen only
 * in contexts created afterwards.
 */
package com.syvevio.packager.osgi.runtime;

import com.syvevio.packager.api.LifecycleContext;
import com.syvevio.packager.api.PackageConfiguration;
import com.syvevio.packager.api.PackagedApplication;
import com.syvevio.packager.api.Scope;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryService;
import com.syvevio.packager.api.impl.DelegatingPackageConfiguration;
import com.syvevio.packager.api.impl.PropertyPackageConfiguration;

import java.io.File;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.osgi.framework.BundleContext;

class BundleBasedLifecycleContext implements LifecycleContext {

    @Nonnull
    private final File localDirectory;
    @Nonnull
    private final String id;
    @Nonnull
    private final Scope scope;
    @Nonnull
    private PackageConfiguration configuration;
    /**
     * Combined view: service properties first, with the package configuration as the fallback for
     * keys they lack.
     */
    @Nonnull
    private final PackageConfiguration configurationProperties;

    private PackagedApplication packagedApplication;
    /**
     * May be null when no discovery service is available; callers must check before use.
     */
    @Nullable
    private final ApplicationDiscoveryService discoveryService;


    /**
     * Snapshot of some of the Package Runtimes configuration
     * @param serviceProperties
     *            - the Service Properties of this OSGi Component, consulted before the package configuration
     * @param localDirectory
     *            - The Directory under which the Packaged Application places files
     * @param scope
     *            - The scope where this application is running
     * @param packageConfiguration
     *          - The configuration of the Package
     */
    BundleBasedLifecycleContext(PackagedApplication packagedApplication,
            @Nullable ApplicationDiscoveryService discoveryService, @Nonnull Properties serviceProperties, @Nonnull File localDirectory,
            @Nonnull String id, @Nonnull Scope scope, @Nonnull PackageConfiguration packageConfiguration, BundleContext ctx) {
        this.packagedApplication = packagedApplication;
        this.discoveryService = discoveryService;
        // The wrapped service properties are the first delegate, so a key present in both sources
        // takes its value from serviceProperties.
        configurationProperties = new DelegatingPackageConfiguration(
                new PropertyPackageConfiguration(serviceProperties), packageConfiguration);
        this.localDirectory = localDirectory;
        this.id = id;
        this.scope = scope;
        configuration = packageConfiguration;
    }

    @Nonnull
    @Override
    public File getLocalDirectory() {
        return localDirectory;
    }

    @Nonnull
    @Override
    public PackageConfiguration getConfigurationProperties() {
        return configurationProperties;
    }

    @Nonnull
    @Override
    public String getId() {
        return id;
    }

    @Nullable
    @Override
    public ApplicationDiscoveryService getDiscoveryService() {
        return discoveryService;
    }

    @Nonnull
    @Override
    public Scope getScope() {
        return scope;
    }

    @Override
    public PackagedApplication getApplication() {
        return packagedApplication;
    }

    /**
     * Unlike getConfigurationProperties, this ignores the service properties and returns only the
     * package configuration.
     */
    public PackageConfiguration getConfiguration() {
        return configuration;
    }

}

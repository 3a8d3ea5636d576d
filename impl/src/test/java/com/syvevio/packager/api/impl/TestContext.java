/*
 * Implements LifecycleContext from fields fixed at construction, so each test chooses the local
 * directory, properties, instance id, discovery service and application; the tests pass null for
 * the last three where they are not needed.
 */
package com.syvevio.packager.api.impl;

import com.syvevio.packager.api.LifecycleContext;
import com.syvevio.packager.api.PackageConfiguration;
import com.syvevio.packager.api.PackagedApplication;
import com.syvevio.packager.api.Scope;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryService;

import java.io.File;
import java.util.Properties;

/** A lifecycle context supplied by the caller, as the library's users do. */
public class TestContext implements LifecycleContext {
    final File dir;
    final Properties props;
    final String id;
    final ApplicationDiscoveryService discovery;
    final PackagedApplication application;

    public TestContext(File dir, Properties props, String id, ApplicationDiscoveryService discovery, PackagedApplication application) {
        this.dir = dir;
        this.props = props;
        this.id = id;
        this.discovery = discovery;
        this.application = application;
    }

    public File getLocalDirectory() { return dir; }
    /**
     * A new PropertyPackageConfiguration is built on every call.
     */
    public PackageConfiguration getConfigurationProperties() { return new PropertyPackageConfiguration(props); }
    public String getId() { return id; }
    public ApplicationDiscoveryService getDiscoveryService() { return discovery; }
    /**
     * Read from packager.discovery.scope, defaulting to "global"; getProperty sees only String
     * values, so a non-string entry also gives the default.
     */
    public Scope getScope() { return new Scope(props.getProperty("packager.discovery.scope", "global")); }
    public PackagedApplication getApplication() { return application; }
}

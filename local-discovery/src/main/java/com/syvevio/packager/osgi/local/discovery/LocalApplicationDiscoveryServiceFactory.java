/*
 * Provides the creation step for AbstractApplicationDiscoveryServiceFactory. Each createService
 * call writes a discovery debug message and then builds a new LocalApplicationDiscoveryService
 * keyed by the scope's key string.
 */
package com.syvevio.packager.osgi.local.discovery;

import com.syvevio.packager.api.Scope;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryService;
import com.syvevio.packager.api.impl.AbstractApplicationDiscoveryServiceFactory;
import com.syvevio.packager.api.impl.PackagerUtil;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalApplicationDiscoveryServiceFactory extends AbstractApplicationDiscoveryServiceFactory {

    private static final Logger log = LoggerFactory.getLogger(LocalApplicationDiscoveryServiceFactory.class);

    @Override
    @Nonnull
    protected ApplicationDiscoveryService createService(@Nonnull final Scope scope) {
        PackagerUtil.debugDiscovery(log, "Creating local discovery service with scope " + scope.getScopeKey());
        // A new instance is made on every call, and building it already starts its reference
        // manager, which runs until that instance's shutdown is called.
        return new LocalApplicationDiscoveryService(scope.getScopeKey());
    }
}

/*
 * Drives a minimal AbstractApplicationDiscoveryService subclass through activate, modified, a
 * reference-change event and deactivate, with a mocked discovery service for each scope. It checks
 * that the component registers with the service of its current scope, moves its listener when the
 * scope property changes, and passes reference sets on to its hook.
 */
package com.syvevio.packager.osgi.discovery;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.syvevio.packager.api.Scope;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryEvent;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryService;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryServiceFactory;
import com.syvevio.packager.api.discovery.ApplicationServiceReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.osgi.service.component.ComponentContext;

public class AbstractApplicationDiscoveryServiceTest {

    /**
     * Counts onActivation calls and keeps, in order, every reference set handed to
     * onServiceReferenceChange, so the test can read the latest one.
     */
    static class Component extends AbstractApplicationDiscoveryService {
        final List<Set<ApplicationServiceReference>> told = new ArrayList<>();
        int activations;

        @Override
        protected void onActivation(Dictionary props) {
            activations++;
        }

        @Override
        protected void onServiceReferenceChange(Set<ApplicationServiceReference> references) {
            told.add(references);
        }
    }

    @Test
    public void activationTakesItsScopeAndModifiedMovesItToAnother() throws Exception {
        ApplicationDiscoveryServiceFactory factory = mock(ApplicationDiscoveryServiceFactory.class);
        ApplicationDiscoveryService bundleScope = mock(ApplicationDiscoveryService.class);
        ApplicationDiscoveryService otherScope = mock(ApplicationDiscoveryService.class);
        // Mockito matches plain arguments with equals, so these stubs answer the component's Scope
        // only if it equals one built from the same name.
        when(factory.getServiceForScope(new Scope("com.example.bundle"))).thenReturn(bundleScope);
        when(factory.getServiceForScope(new Scope("s2"))).thenReturn(otherScope);
        Set<ApplicationServiceReference> references = Collections.singleton(new ApplicationServiceReference("mina:tcp://h:1"));
        when(otherScope.getActiveReferences()).thenReturn(references);
        // Deep stubs let the getBundleContext().getBundle().getSymbolicName() chain be stubbed in
        // one call; with empty properties the component is expected to take the bundle's symbolic
        // name as its scope.
        ComponentContext context = mock(ComponentContext.class, RETURNS_DEEP_STUBS);
        when(context.getBundleContext().getBundle().getSymbolicName()).thenReturn("com.example.bundle");
        when(context.getProperties()).thenReturn(new Hashtable<String, Object>());

        Component component = new Component();
        component.setDiscoveryServiceFactory(factory);
        component.activate(context);
        verify(bundleScope).addListener(component);

        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put("scope", "s2");
        when(context.getProperties()).thenReturn(properties);
        // With scope s2 now in the properties, modified is expected to leave the bundle scope's
        // service, join the s2 one, run onActivation a second time and hand on the active
        // references of s2.
        component.modified(context);
        verify(bundleScope).removeListener(component);
        verify(otherScope).addListener(component);
        assertEquals(2, component.activations);
        assertEquals(references, component.told.get(component.told.size() - 1));

        component.serviceReferenceChange(new ApplicationDiscoveryEvent(Collections.<ApplicationServiceReference>emptySet()));
        assertEquals(Collections.emptySet(), component.told.get(component.told.size() - 1));
        component.deactivate();
        verify(otherScope).removeListener(component);
    }
}

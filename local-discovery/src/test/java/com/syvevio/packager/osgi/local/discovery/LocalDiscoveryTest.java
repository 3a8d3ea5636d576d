/*
 * Tests the local discovery service: the factory hands out one service per scope, and publishing,
 * retracting and lease expiry change a scope's active references and notify its listeners.
 * Delivery is asynchronous, so assertions poll through await instead of checking straight after
 * each call. Every listener event appends the full set of references it carries to told, so last()
 * is the newest set and the size of told counts the events.
 */
package com.syvevio.packager.osgi.local.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syvevio.packager.api.Scope;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryService;
import com.syvevio.packager.api.discovery.ApplicationServiceReference;
import com.syvevio.packager.api.discovery.UnleasedApplicationServiceReference;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class LocalDiscoveryTest {

    /**
     * Polls every 100 ms until the condition holds, failing the test after 30 s.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(100)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private final LocalApplicationDiscoveryServiceFactory factory = new LocalApplicationDiscoveryServiceFactory();
    /**
     * A new factory per test instance, so scopes and references do not carry over between tests.
     */
    private final ApplicationDiscoveryService service = factory.getServiceForScope(new Scope("a"));
    /**
     * Listeners add from their own thread while the test reads, hence a copy-on-write list.
     */
    private final List<Set<ApplicationServiceReference>> told = new CopyOnWriteArrayList<>();

    private Set<ApplicationServiceReference> last() {
        // Null until the first event arrives.
        return told.isEmpty() ? null : told.get(told.size() - 1);
    }

    @Test
    public void publishAndRetractChangeTheReferencesOfOneScopeAndTellItsListeners() throws Exception {
        // The same scope name yields the same service instance.
        assertSame(service, factory.getServiceForScope(new Scope("a")));
        ApplicationServiceReference ref = new ApplicationServiceReference("http://h/1");
        service.publish(ref);
        await(() -> service.getActiveReferences().contains(ref));
        // Added after the publish, yet it is expected to receive the current set containing ref.
        service.addListener(event -> told.add(event.getServiceReferences()));
        await(() -> Collections.singleton(ref).equals(last()));
        service.retract(ref);
        // The retract sends a second event carrying an empty set.
        await(() -> told.size() == 2 && last().isEmpty());
        assertTrue(service.getActiveReferences().isEmpty());
        factory.getServiceForScope(new Scope("b")).publish(ref);
        // A publish in scope b must not reach a's listener; the 500 ms pause gives any wrong
        // delivery time to arrive.
        Thread.sleep(500);
        assertEquals(2, told.size());
    }

    @Test
    public void anExpiredReferenceIsDroppedAndAnUnleasedOneStays() throws Exception {
        ApplicationServiceReference unleased = new UnleasedApplicationServiceReference("http://h/forever");
        service.addListener(event -> told.add(event.getServiceReferences()));
        // A lease of 1, so this reference is expected to expire shortly after being seen.
        service.publish(new ApplicationServiceReference("http://h/short", 1));
        service.publish(unleased);
        // Both are active first; then the short one expires and the latest event holds only the
        // unleased one.
        await(() -> service.getActiveReferences().size() == 2);
        await(() -> Collections.singleton(unleased).equals(last()));
        assertEquals(Collections.singleton(unleased), service.getActiveReferences());
    }

    @Test
    public void referencesAreReadWhileOthersArePublished() throws Exception {
        // 2000 publishes in a row, while await reads the active set concurrently until all have
        // arrived.
        for (int i = 0; i < 2000; i++) {
            service.publish(new ApplicationServiceReference("http://h/" + i));
        }
        await(() -> service.getActiveReferences().size() == 2000);
    }
}

/*
 * Tests PackagerService and PackagerMSF on real packages from Packages, whose scripts append each
 * lifecycle phase to phases.log in the local folder. The service helper builds a StateMachine that
 * persists to a file in that folder. It is paired with a mock discovery factory that returns a
 * fresh mock service per call, and a failure callback counted in failures. Assertions read the
 * phase lines and the machine's state, polling with await where the work happens asynchronously.
 */
package com.syvevio.packager.osgi.runtime;

import static com.syvevio.packager.osgi.runtime.Packages.await;
import static com.syvevio.packager.osgi.runtime.Packages.phases;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.syvevio.packager.api.LifecycleContext;
import com.syvevio.packager.api.PackagedApplication;
import com.syvevio.packager.api.Scope;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryService;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryServiceFactory;
import com.syvevio.packager.api.discovery.ApplicationServiceReference;
import com.syvevio.packager.osgi.runtime.state.PackagerTransitions;
import com.syvevio.packager.osgi.runtime.state.State;
import com.syvevio.packager.osgi.runtime.state.StateMachine;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackagerServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ApplicationDiscoveryServiceFactory factory = mock(ApplicationDiscoveryServiceFactory.class);
    private final AtomicInteger failures = new AtomicInteger();
    private File local;
    private PackagedApplication app;
    private StateMachine<LifecycleContext> machine;

    {
        // An instance initializer: each lookup for any scope answers a new mock, so each scope
        // change gets a separate discovery service.
        when(factory.getServiceForScope(any(Scope.class))).thenAnswer(invocation -> mock(ApplicationDiscoveryService.class));
    }

    /**
     * Creates the package with optional extra files, then a service whose machine starts in the
     * given state; the last constructor argument is the failure callback.
     */
    private PackagerService service(State initial, String... extra) throws Exception {
        app = Packages.create(tmp.getRoot(), extra);
        local = tmp.newFolder("local");
        machine = new StateMachine<>(new PackagerTransitions(app), new File(local, ".singleton_state.json"), initial);
        return new PackagerService(machine, null, app, new ReentrantLock(), local, Scope.DEFAULT, app.getConfiguration(local), null,
                failures::incrementAndGet);
    }

    /**
     * Pairs consecutive arguments as key and value; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static Hashtable<String, Object> dictionary(String... keysAndValues) {
        Hashtable<String, Object> dictionary = new Hashtable<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            dictionary.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return dictionary;
    }

    @Test
    public void queuedWorkWaitsForDiscoveryThenRunsInOrder() throws Exception {
        PackagerService service = service(State.INSTALLED);
        List<Integer> ran = new CopyOnWriteArrayList<>();
        service.executeOnDiscoveryThread(() -> ran.add(1));
        service.executeOnDiscoveryThread(() -> ran.add(2));
        // Half a second without a factory shows that the queued work is held rather than run.
        Thread.sleep(500);
        assertTrue(ran.isEmpty());
        // Setting the factory releases the held work, and the assertion below requires it to run
        // in submission order.
        service.setDiscoveryServiceFactory(factory);
        await(() -> ran.size() == 2);
        assertEquals(Arrays.asList(1, 2), ran);
    }

    @Test
    public void aSingletonStartsWhenConfiguredMovesScopeAndStopsOnANullUpdate() throws Exception {
        PackagerService service = service(State.INSTALLED);
        service.setDiscoveryServiceFactory(factory);
        // Without a packager.discovery.scope key, the phase lines below show scope global and
        // instance __default.
        service.updated(dictionary("color", "red"));
        await(() -> machine.getCurrentState() == State.STARTED);
        // Changing the scope key restarts the package: stop in global, then start in elsewhere.
        service.updated(dictionary("color", "red", "packager.discovery.scope", "elsewhere"));
        await(() -> phases(local).contains("start elsewhere __default red"));
        await(() -> machine.getCurrentState() == State.STARTED);
        // A null configuration stops the package, leaving it STOPPED and not uninstalled.
        service.updated(null);
        await(() -> machine.getCurrentState() == State.STOPPED);
        // A heartbeat that meets the STOPPED state runs stop again: each phase is counted once.
        assertEquals(Arrays.asList("start global __default red", "stop global __default red", "start elsewhere __default red",
                "stop elsewhere __default red"), phases(local).stream().filter(line -> !line.startsWith("heartbeat")).distinct().collect(Collectors.toList()));
    }

    @Test
    public void aStopRunsWithTheDiscoveryServiceThePackageHadWhenAskedToStop() throws Exception {
        // Starts in STARTED with a stop script that retracts a reference through
        // packager.discovery.
        PackagerService service = service(State.STARTED, "scripts/stop.js", "packager.discovery.retract('tcp://h:1');");
        service.setDiscoveryServiceFactory(factory);
        ApplicationDiscoveryService discovery = service.getDiscoveryService();
        // Pausing holds the stop in the queue, so the discovery service is removed before the stop
        // runs.
        service.getSerialExecutor().pause();
        service.stop();
        service.removeDiscoveryService(null);
        service.getSerialExecutor().resume();
        // Waiting on an empty task ensures that every earlier queued task, including the stop, has
        // run, since the executor runs tasks in order.
        service.getSerialExecutor().submit(() -> null).get();
        assertEquals(State.STOPPED, machine.getCurrentState());
        // The stop must have used the discovery service obtained before removal.
        verify(discovery).retract(new ApplicationServiceReference("tcp://h:1"));
    }

    @Test
    public void aPackageStillWaitingForDiscoveryStopsAndUninstalls() throws Exception {
        PackagerService service = service(State.INSTALLED);
        // With no discovery factory ever set, stop and uninstall still run; the empty color field
        // shows that no configuration was applied.
        service.stop();
        service.uninstall();
        await(() -> machine.getCurrentState() == State.UNINSTALLED);
        assertEquals(Arrays.asList("stop global __default ", "uninstall global __default "), phases(local));
    }

    @Test
    public void aFailingHeartbeatIsRetriedThenRestartsThePackage() throws Exception {
        // The heartbeat script logs "heartbeat" and exits 1; the properties allow one retry with a
        // delay of 10.
        PackagerService service = service(State.STARTED, "scripts/heartbeat.sh", "echo heartbeat >> phases.log; exit 1",
                "package.properties", "packager.heartbeat.retry.attempts=1\npackager.heartbeat.retry.delay=10\n");
        service.setDiscoveryServiceFactory(factory);
        // Runs one heartbeat directly on the test thread, and its effects are asserted without
        // await.
        new HeartbeatAction().doInternal(service);
        // One attempt plus one retry gives two heartbeat lines, then a restart as stop and start;
        // the restart counts no failure.
        assertEquals(Arrays.asList("heartbeat", "heartbeat", "stop global __default ", "start global __default "), phases(local));
        assertEquals(State.STARTED, machine.getCurrentState());
        assertEquals(0, failures.get());
    }

    @Test
    public void withoutRestartAFailingHeartbeatRunsTheFailureCallback() throws Exception {
        // No retries, and restart turned off.
        PackagerService service = service(State.STARTED, "scripts/heartbeat.sh", "exit 1", "package.properties",
                "packager.heartbeat.retry.attempts=0\npackager.heartbeat.attempt.restart=false\n");
        service.setDiscoveryServiceFactory(factory);
        new HeartbeatAction().doInternal(service);
        // At least one failure callback runs and the state stays STARTED; the script here logs
        // nothing and no restart runs, so phases.log stays empty.
        assertTrue(failures.get() >= 1);
        assertEquals(State.STARTED, machine.getCurrentState());
        assertTrue(phases(local).isEmpty());
        service.stop();
    }

    @Test
    public void aFactoryMakesAnInstancePerConfigurationAndDeletesOne() throws Exception {
        app = Packages.create(tmp.getRoot());
        local = tmp.newFolder("local");
        // A managed service factory for the package: each configuration name becomes an instance,
        // shown as the second field of the phase lines.
        PackagerMSF msf = new PackagerMSF("com.example.demo", app, local, Scope.DEFAULT, app.getConfiguration(local), null);
        msf.setDiscoveryServiceFactory(factory);
        msf.updated("demo-1", dictionary("color", "blue"));
        msf.updated("demo-2", dictionary("color", "green"));
        await(() -> phases(local).containsAll(Arrays.asList("configure global demo-1 blue", "start global demo-1 blue",
                "configure global demo-2 green", "start global demo-2 green")));
        // Each instance keeps its own state file, named after its configuration.
        assertTrue(new File(local, ".factory_state_demo-1.json").exists() && new File(local, ".factory_state_demo-2.json").exists());
        msf.deleted("demo-1");
        // Deleting demo-1 must run stop and then unconfigure for that instance.
        await(() -> phases(local).containsAll(Arrays.asList("stop global demo-1 blue", "unconfigure global demo-1 blue")));
        // A configuration made once the discovery factory is gone waits for another.
        msf.removeDiscoveryService(factory);
        msf.updated("demo-3", dictionary("color", "red"));
        // A second gives a configure time to appear; it must not.
        Thread.sleep(1000);
        assertTrue(!phases(local).contains("configure global demo-3 red"));
        // Stopping the factory stops the remaining instance but does not unconfigure it.
        msf.stop();
        await(() -> phases(local).contains("stop global demo-2 green"));
        assertTrue(!phases(local).contains("unconfigure global demo-2 green"));
    }
}

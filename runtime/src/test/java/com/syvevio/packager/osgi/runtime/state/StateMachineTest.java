/*
 * Tests StateMachine with PackagerTransitions on a real package. It checks that the state file is
 * written around each transition, that a failed action rolls back, that init recovers an
 * interrupted transition, and that an unreadable state file is moved aside. machine builds a fresh
 * package and a minimal LifecycleContext with empty properties, no id, no discovery service and
 * the default scope, and starts the machine at UNINSTALLED.
 */
package com.syvevio.packager.osgi.runtime.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvevio.packager.api.LifecycleContext;
import com.syvevio.packager.api.PackagedApplication;
import com.syvevio.packager.api.Scope;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryService;
import com.syvevio.packager.api.impl.PropertyPackageConfiguration;
import com.syvevio.packager.osgi.runtime.Packages;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StateMachineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File local;
    private File stateFile;
    private PackagedApplication app;
    private LifecycleContext context;

    private StateMachine<LifecycleContext> machine(String... extra) throws Exception {
        local = tmp.newFolder("local");
        stateFile = new File(local, ".singleton_state.json");
        app = Packages.create(tmp.getRoot(), extra);
        // Copied so the context keeps this folder even if the field changes later.
        final File dir = local;
        context = new LifecycleContext() {
            public File getLocalDirectory() { return dir; }
            public PropertyPackageConfiguration getConfigurationProperties() { return new PropertyPackageConfiguration(new Properties()); }
            public String getId() { return null; }
            public ApplicationDiscoveryService getDiscoveryService() { return null; }
            public Scope getScope() { return Scope.DEFAULT; }
            public PackagedApplication getApplication() { return app; }
        };
        return new StateMachine<>(new PackagerTransitions(app), stateFile, State.UNINSTALLED);
    }

    @Test
    public void eachTransitionIsPersistedBeforeItsActionRuns() throws Exception {
        // The install script copies the state file as it stands while the action runs.
        StateMachine<LifecycleContext> machine = machine("scripts/install.sh", "cp .singleton_state.json seen.json");
        assertTrue(machine.transition(context, State.INSTALLED));
        PersistentState seen = new ObjectMapper().readValue(new File(local, "seen.json"), PersistentState.class);
        // During the action the file holds the old state with nextState set to the target; once it
        // completes, nextState is cleared.
        assertEquals(State.UNINSTALLED, seen.getState());
        assertEquals(State.INSTALLED, seen.getNextState());
        PersistentState after = new ObjectMapper().readValue(stateFile, PersistentState.class);
        assertEquals(State.INSTALLED, after.getState());
        assertNull(after.getNextState());
    }

    @Test
    public void aFailedActionRollsBackAndKeepsTheState() throws Exception {
        // A start script that logs only "start" and exits 1.
        StateMachine<LifecycleContext> machine = machine("scripts/start.sh", "echo start >> phases.log; exit 1");
        assertTrue(machine.transition(context, State.INSTALLED));
        // A failed action makes transition return false rather than throw.
        assertFalse(machine.transition(context, State.STARTED));
        assertEquals(State.INSTALLED, machine.getCurrentState());
        assertNull(machine.getNextState());
        // The failed start is followed by a stop as its rollback, and the state stays INSTALLED.
        assertEquals(Arrays.asList("install global __default ", "start", "stop global __default "), Packages.phases(local));
        try {
            // AWAITING_DISCOVERY is not a permitted target from INSTALLED, so the transition
            // throws.
            machine.transition(context, State.AWAITING_DISCOVERY);
            fail();
        } catch (InvalidTransitionException expected) {
        }
    }

    @Test
    public void aTransitionInterruptedByDeathIsRolledBackAtTheNextStart() throws Exception {
        StateMachine<LifecycleContext> first = machine();
        first.transition(context, State.INSTALLED);
        // Stands for a process that died during INSTALLED to STARTED by leaving nextState set in
        // the file.
        FileUtils.writeStringToFile(stateFile, "{\"state\":\"INSTALLED\",\"nextState\":\"STARTED\",\"updated\":1}", "UTF-8");
        StateMachine<LifecycleContext> next = new StateMachine<>(new PackagerTransitions(app), stateFile, State.UNINSTALLED);
        // init on a fresh machine rolls this back by running stop and keeps INSTALLED; start never
        // runs, as the phase lines show.
        next.init(context);
        assertEquals(State.INSTALLED, next.getCurrentState());
        assertEquals(Arrays.asList("install global __default ", "stop global __default "), Packages.phases(local));
    }

    @Test
    public void anUnreadableStateFileIsMovedAside() throws Exception {
        StateMachine<LifecycleContext> machine = machine();
        // An empty JSON object cannot be read as a state, so init renames the file to a name
        // beginning with .singleton_state.json.corrupted and stays at the initial state without
        // running any script.
        FileUtils.writeStringToFile(stateFile, "{}", "UTF-8");
        machine.init(context);
        assertEquals(State.UNINSTALLED, machine.getCurrentState());
        assertFalse(stateFile.exists());
        assertEquals(1, local.list((dir, name) -> name.startsWith(".singleton_state.json.corrupted")).length);
        assertEquals(Collections.emptyList(), Packages.phases(local));
    }
}

/*
 * Installs packages built by Felix.pkg into one shared framework with local discovery and follows
 * their lifecycles through each package's phases.log and state file. The tests cover a simple
 * package's start, stop, restart and uninstall, an install that fails and is retried, a singleton
 * and a factory driven by FileInstall configuration files, and a package that starts only while a
 * URL is published in its scope. Each test uses its own package names, so their logs never mix.
 */
package com.syvevio.packager.felix;

import static com.syvevio.packager.felix.Felix.await;
import static com.syvevio.packager.felix.Felix.phases;
import static com.syvevio.packager.felix.Felix.pkg;
import static com.syvevio.packager.felix.Felix.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvevio.packager.api.PackageType;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

public class PackagesInFelixTest {

    static Felix felix;

    @BeforeClass
    public static void start() throws Exception {
        felix = new Felix("local", "packager-local-discovery");
    }

    @AfterClass
    public static void stop() throws Exception {
        felix.framework.stop();
        felix.framework.waitForStop(10000);
    }

    static long count(List<String> lines, String prefix) {
        return lines.stream().filter(line -> line.startsWith(prefix)).count();
    }

    @Test
    public void aSimplePackageRunsItsLifecycle() throws Exception {
        String name = "felix.simple";
        // The heartbeat delay of 1 makes heartbeats frequent enough to see two, and discover.sh
        // logs a bare discover line.
        Bundle bundle = felix.install(pkg(name, PackageType.simple, "package.properties", "packager.heartbeat.delay=1",
                "scripts/discover.sh", "echo discover >> \"$LOCAL_DIR/phases.log\""));
        Bundle other = felix.install(pkg("felix.other", PackageType.simple));
        bundle.start();
        // Two heartbeat lines show that the package has kept running after start; only then are
        // the first lines checked, with install first and discover before start.
        await(() -> count(phases(name), "heartbeat global __default") >= 2);
        assertTrue(state(name).contains("\"state\":\"STARTED\""));
        List<String> started = phases(name);
        assertEquals("install global __default ", started.get(0));
        assertTrue(started.indexOf("discover") < started.indexOf("start global __default "));
        bundle.stop();
        await(() -> phases(name).contains("stop global __default "));
        bundle.start();
        await(() -> count(phases(name), "start ") == 2);
        other.start();
        await(() -> state("felix.other").contains("\"state\":\"STARTED\""));
        // The other package is expected to run its own uninstall phase when its bundle is
        // uninstalled, while the first package stays installed.
        other.uninstall();
        await(() -> phases("felix.other").contains("uninstall global __default "));
        bundle.uninstall();
        await(() -> state(name).contains("\"state\":\"UNINSTALLED\""));
        List<String> phases = phases(name);
        // Across stop and restart the package is installed only once, and uninstalling it runs
        // stop and then uninstall as its last two phases.
        assertEquals(1, count(phases, "install "));
        assertEquals(List.of("stop global __default ", "uninstall global __default "), phases.subList(phases.size() - 2, phases.size()));
    }

    @Test
    public void aFailingInstallIsRetriedRolledBackAndStopsTheStart() throws Exception {
        String name = "felix.broken";
        // The install script logs a bare install and exits 1; with one retry the expected log
        // shows two attempts, each rolled back by the uninstall phase, after which start fails
        // with a BundleException whose cause names the package.
        Bundle bundle = felix.install(pkg(name, PackageType.simple, "package.properties", "packager.install.retry.attempts=1",
                "scripts/install.sh", "echo install >> \"$LOCAL_DIR/phases.log\"; exit 1"));
        try {
            bundle.start();
            fail();
        } catch (BundleException e) {
            assertTrue(e.getCause().getMessage().startsWith("Failed to install the package " + name));
        }
        assertEquals(List.of("install", "uninstall global __default ", "install", "uninstall global __default "), phases(name));
    }

    @Test
    public void aSingletonIsStartedRescopedAndStoppedByItsConfigurationFile() throws Exception {
        String name = "felix.singleton";
        felix.install(pkg(name, PackageType.singleton)).start();
        await(() -> phases(name).contains("install global __default "));
        // The configuration file named after the package configures the singleton: its color shows
        // in the logged lines, a new discovery scope stops the instance in global and starts it in
        // elsewhere, and deleting the file stops it.
        File cfg = new File(felix.load, name + ".cfg");
        Felix.write(cfg, "color=red\n");
        await(() -> phases(name).contains("start global __default red"));
        Felix.write(cfg, "color=red\npackager.discovery.scope=elsewhere\n");
        await(() -> phases(name).contains("start elsewhere __default red"));
        assertTrue(phases(name).contains("stop global __default red"));
        assertTrue(cfg.delete());
        await(() -> phases(name).contains("stop elsewhere __default red"));
    }

    @Test
    public void aFactoryMakesAnInstancePerConfigurationFile() throws Exception {
        String name = "felix.factory";
        Bundle bundle = felix.install(pkg(name, PackageType.factory));
        bundle.start();
        // Each name-suffix.cfg file makes one instance, whose name joins the package name and the
        // suffix with a tilde, for example felix.factory~blue, and which has its own state file.
        File blue = new File(felix.load, name + "-blue.cfg");
        Felix.write(blue, "color=blue\n");
        Felix.write(new File(felix.load, name + "-green.cfg"), "color=green\n");
        await(() -> count(phases(name), "start global " + name) == 2);
        assertEquals(1, count(phases(name), "configure global " + name + "~blue blue"));
        assertTrue(new File(Felix.local(name), ".factory_state_" + name + "~blue.json").exists());
        // Deleting blue's file is expected to unconfigure and stop only that instance; green is
        // stopped and unconfigured only when the bundle is uninstalled.
        assertTrue(blue.delete());
        await(() -> phases(name).contains("unconfigure global " + name + "~blue blue"));
        assertTrue(phases(name).contains("stop global " + name + "~blue blue"));
        assertEquals(0, count(phases(name), "stop global " + name + "~green"));
        bundle.uninstall();
        await(() -> phases(name).contains("uninstall global __default "));
        assertTrue(phases(name).contains("stop global " + name + "~green green"));
        assertTrue(phases(name).contains("unconfigure global " + name + "~green green"));
    }

    @Test
    public void aPackageWaitsForAUrlOfItsScope() throws Exception {
        String waiter = "felix.waiter";
        // discover.sh fails while SERVICE_URLS is empty, so the waiter stops after install; the
        // two-second sleep checks that it goes no further.
        felix.install(pkg(waiter, PackageType.simple, "package.properties", "packager.discovery.scope=waits",
                "scripts/discover.sh", "test -n \"$SERVICE_URLS\"")).start();
        await(() -> phases(waiter).contains("install waits __default "));
        Thread.sleep(2000);
        assertEquals(Collections.singletonList("install waits __default "), phases(waiter));
        // The publisher's start.js publishes a URL in scope waits and its stop.js retracts it, so
        // stopping the publisher is expected to stop the waiter and return it to
        // AWAITING_DISCOVERY, and starting it again to restart the waiter.
        Bundle publisher = felix.install(pkg("felix.publisher", PackageType.simple, "package.properties", "packager.discovery.scope=waits",
                "scripts/start.js", "packager.discovery.publish('http://h:1/waits'); true;",
                "scripts/stop.js", "packager.discovery.retract('http://h:1/waits'); true;"));
        publisher.start();
        await(() -> phases(waiter).contains("start waits __default "));
        publisher.stop();
        await(() -> phases(waiter).contains("stop waits __default "));
        await(() -> state(waiter).contains("AWAITING_DISCOVERY"));
        publisher.start();
        await(() -> count(phases(waiter), "start waits") == 2);
    }
}

/*
 * Runs JavaScript lifecycle scripts, through packaged applications and directly through
 * JavaScriptExecutor, checking the globals a script sees, how its completion value maps to success
 * or failure, and calls from a script into files, templates, discovery and other lifecycle phases.
 * Jars and source trees come from a BundlePackagerTest instance's helpers, and its TemporaryFolder
 * is exposed here as this class's rule so that JUnit creates and deletes the folder those helpers
 * write into. Discovery is a mock so publish calls can be verified.
 */
package com.syvevio.packager.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.syvevio.packager.api.HostnameUtil;
import com.syvevio.packager.api.PackagedApplication;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryService;
import com.syvevio.packager.api.discovery.ApplicationServiceReference;
import com.syvevio.packager.api.impl.script.executors.JavaScriptExecutor;

import java.io.File;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaScriptTest {

    /**
     * Never run as a test itself; only its helpers and its tmp rule are used.
     */
    private final BundlePackagerTest files = new BundlePackagerTest();

    @Rule
    public TemporaryFolder tmp = files.tmp;

    private final ApplicationDiscoveryService discovery = mock(ApplicationDiscoveryService.class);

    /**
     * The context's properties come from the package's own configuration, and install runs before
     * returning so artifacts are already in the local directory.
     */
    private TestContext context(File src, String id) throws Exception {
        File local = tmp.newFolder();
        PackagedApplication app = PackagerFactory.newPackager().read(files.writeJar(src));
        Properties props = app.getConfiguration(local).asProperties();
        TestContext context = new TestContext(local, props, id, discovery, app);
        app.install(context);
        return context;
    }

    /**
     * Counts live non-daemon threads, to check that running a phase leaves none behind.
     */
    private static long nonDaemonThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> !t.isDaemon()).count();
    }

    @Test
    public void startJsUsesItsGlobalsAndItsCompletionValueIsTheResult() throws Exception {
        // start.js reads greeting through both props and config, renders the installed t.vm
        // artifact, publishes a URL and ends with true as its result.
        TestContext context = context(files.source("any/any/package.properties", "greeting=hi",
                "any/any/artifacts/t.vm", "$greeting from template",
                "any/any/scripts/start.js",
                "var f = cwd + '/out.txt';\n"
                        + "packager.file.write(f, props.get('greeting') + ' ' + config.get('greeting'));\n"
                        + "packager.file.write(cwd + '/back.txt', packager.file.read(f) + ' ' + packager.instance);\n"
                        + "packager.template.process(cwd + '/t.vm', cwd + '/t.txt', props);\n"
                        + "packager.discovery.publish('http://' + packager.getHostname() + ':1/x');\n"
                        + "true;\n"), "i1");
        assertTrue(context.application.start(context));
        // "hi" from props, "hi" from config, then the instance id "i1".
        assertEquals("hi hi i1", FileUtils.readFileToString(new File(context.dir, "back.txt"), "UTF-8"));
        assertEquals("hi from template", FileUtils.readFileToString(new File(context.dir, "t.txt"), "UTF-8"));
        verify(discovery).publish(new ApplicationServiceReference("http://" + HostnameUtil.getHostname() + ":1/x"));
    }

    @Test
    public void falseANegativeNumberOrAThrowFails() throws Exception {
        // Each phase gets a different completion value: false, a negative number, a positive
        // number, a thrown error and null.
        TestContext context = context(files.source("any/any/scripts/start.js", "false;", "any/any/scripts/stop.js", "-1;",
                "any/any/scripts/configure.js", "3;", "any/any/scripts/uninstall.js", "throw new Error('broken');",
                "any/any/scripts/heartbeat.js", "null;"), null);
        assertFalse(context.application.start(context));
        assertFalse(context.application.stop(context));
        // A positive number and null both count as success; false, -1 and a throw count as
        // failure.
        assertTrue(context.application.configure(context));
        assertTrue(context.application.heartbeat(context));
        assertFalse(context.application.uninstall(context));
    }

    @Test
    public void packagerLifecycleRunsAnotherPhaseOfThePackage() throws Exception {
        // heartbeat.js runs the discover phase, whose shell script fails until a file named ok
        // exists.
        TestContext context = context(files.source("any/any/scripts/heartbeat.js", "packager.lifecycle.discover();",
                "any/any/scripts/discover.sh", "echo discovered > discovered.txt; test -f ok"), null);
        long before = nonDaemonThreads();
        // The first heartbeat fails because ok is missing, yet discover has run far enough to
        // write discovered.txt.
        assertFalse(context.application.heartbeat(context));
        assertTrue(new File(context.dir, "discovered.txt").exists());
        assertTrue(new File(context.dir, "ok").createNewFile());
        // With ok created, discover and therefore the heartbeat succeed.
        assertTrue(context.application.heartbeat(context));
        // The thread that ran discover ends once idle.
        for (long end = System.currentTimeMillis() + 10000; nonDaemonThreads() > before; Thread.sleep(100)) {
            // Polls every 100 ms and fails if the count has not returned to its earlier value
            // within 10 s.
            assertTrue("a thread is left", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void javaScriptExecutorRunsAScriptWithItsGlobals() throws Exception {
        // The script returns 42 only if ctx, disc, template and http are all bound and ctx's id
        // equals instance; otherwise -1.
        File dir = files.source("a.js", "out.println('js'); file.write(cwd + '/js.txt', props.get('k') + instance);\n"
                + "(ctx.getId() == instance && disc != null && template != null && http != null) ? 42 : -1;");
        Properties props = new Properties();
        props.put("k", "v");
        // No packaged application is given, so the executor runs the file with only the context.
        Object result = new JavaScriptExecutor().execute(new File(dir, "a.js"), new TestContext(dir, props, "i2", discovery, null)).getResult();
        // Read through Number since the script's numeric result need not be an Integer.
        assertEquals(42, ((Number) result).intValue());
        assertEquals("vi2", FileUtils.readFileToString(new File(dir, "js.txt"), "UTF-8"));
    }
}

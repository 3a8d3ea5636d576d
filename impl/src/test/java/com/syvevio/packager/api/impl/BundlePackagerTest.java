/*
 * Drives the packager end to end: each test writes a source tree under a temporary folder, packs
 * it into a jar through create, then checks the jar's entries and manifest, the configuration
 * merged from property files, or the effects of running the lifecycle scripts. Top-level source
 * folders are operating system and architecture names, with "any" matching every platform. The
 * helpers source, create and writeJar, together with the tmp rule, stay package-visible because
 * JavaScriptTest calls them on an instance of this class.
 */
package com.syvevio.packager.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import aQute.lib.osgi.Jar;

import com.syvevio.packager.api.HostnameUtil;
import com.syvevio.packager.api.PackageType;
import com.syvevio.packager.api.PackagedApplication;
import com.syvevio.packager.api.Packager;
import com.syvevio.packager.api.PackagerException;
import com.syvevio.packager.api.impl.script.NoSuchExecutorException;
import com.syvevio.packager.api.impl.script.executors.model.TemplateUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BundlePackagerTest {

    /**
     * Taken from PackagerConstants, so paths built from them name the platform directories the
     * packager selects, as the OS-specific property override checked below shows.
     */
    static final String OS = PackagerConstants.OS;
    static final String ARCH = PackagerConstants.ARCH;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A packager per test instance, used by create, read and install.
     */
    private final Packager packager = PackagerFactory.newPackager();

    /** Writes files given as path, content, path, content... under a new folder. */
    File source(String... pathsAndContents) throws IOException {
        File dir = tmp.newFolder();
        // Arguments are taken in pairs, so an odd count fails on its last path; writeStringToFile
        // creates the missing parent folders.
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            FileUtils.writeStringToFile(new File(dir, pathsAndContents[i]), pathsAndContents[i + 1], "UTF-8");
        }
        return dir;
    }

    PackagedApplication create(File dest, File src, List<String> os, List<String> arch, File template) throws PackagerException {
        // Fixes the name, symbolic name, version, description and singleton type that the manifest
        // checks expect; null platform lists and template are passed through.
        return packager.create(dest, new DefaultCreatePackageOptions("demo", src, "com.example.demo", "1.2.3", "A demo",
                PackageType.singleton, os, arch, template));
    }

    @Test
    public void createKeepsTheTargetPlatformsMergesTheTemplateAndWritesTheManifest() throws Exception {
        // One file for every platform, one for linux on this architecture, one for linux on
        // another architecture and one for windows.
        File src = source("any/any/a.txt", "a", "linux/" + ARCH + "/b.txt", "b", "linux/other_arch/c.txt", "c", "windows/any/d.txt", "d");
        File template = new File(tmp.getRoot(), "template.jar");
        // A separate package serves as template so that its t.txt can be found merged into the
        // next jar.
        create(template, source("any/any/t.txt", "t"), null, null, null);

        File dest = new File(tmp.getRoot(), "out/demo.jar");
        // Restricting to linux and ARCH should keep any/any and linux/ARCH entries and drop the
        // other two.
        create(dest, src, Collections.singletonList("linux"), Collections.singletonList(ARCH), template);
        Jar jar = new Jar(dest);
        assertNotNull(jar.getResource("any/any/a.txt"));
        assertNotNull(jar.getResource("linux/" + ARCH + "/b.txt"));
        assertNotNull(jar.getResource("any/any/t.txt"));
        assertNull(jar.getResource("linux/other_arch/c.txt"));
        assertNull(jar.getResource("windows/any/d.txt"));
        Attributes manifest = jar.getManifest().getMainAttributes();
        assertEquals("com.example.demo", manifest.getValue("Bundle-SymbolicName"));
        assertEquals("1.2.3", manifest.getValue("Bundle-Version"));
        assertEquals("A demo", manifest.getValue("Bundle-Description"));
        assertEquals("singleton", manifest.getValue("Packager-PackageType"));
        assertEquals("com.syvevio.packager.osgi.runtime", manifest.getValue("Import-Package"));
        assertEquals("com.syvevio.packager.osgi.runtime.PackagerBundleActivator", manifest.getValue("Bundle-Activator"));

        File all = new File(tmp.getRoot(), "all.jar");
        // Empty lists select no restriction, so every platform's files are kept, unlike the
        // single-entry lists above.
        create(all, src, Collections.<String>emptyList(), Collections.<String>emptyList(), null);
        assertNotNull(new Jar(all).getResource("linux/other_arch/c.txt"));
        assertNotNull(new Jar(all).getResource("windows/any/d.txt"));
    }

    @Test
    public void createRefusesAMissingSourceAndADirectoryDestination() throws Exception {
        try {
            // A source folder that does not exist.
            create(new File(tmp.getRoot(), "x.jar"), new File(tmp.getRoot(), "missing"), null, null, null);
            fail();
        } catch (PackagerException expected) {
        }
        try {
            // A destination that is an existing directory rather than a jar file.
            create(tmp.newFolder(), source("any/any/a.txt", "a"), null, null, null);
            fail();
        } catch (PackagerException expected) {
        }
    }

    @Test
    public void lifecycleInstallsArtifactsAndTemplatesAndRunsEachPhaseScript() throws Exception {
        // Artifacts are copied, .vm templates rendered without their extension, the OS property
        // file overrides the base one, and each phase script appends its name to phases.log;
        // unconfigure lives only under OS/ARCH and heartbeat exits with 3.
        File src = source("any/any/artifacts/bin/tool.txt", "tool",
                "any/any/templates/conf/app.conf.vm", "name=$name host=$hostname",
                "any/any/package.properties", "name=base\npackager.heartbeat.delay=7\n",
                OS + "/any/package.properties", "name=" + OS + "\n",
                "any/any/scripts/install.sh", "echo install >> phases.log",
                "any/any/scripts/configure.sh", "echo configure >> phases.log",
                "any/any/scripts/start.sh", "echo start >> phases.log",
                "any/any/scripts/discover.sh", "echo discover >> phases.log",
                "any/any/scripts/stop.sh", "echo stop >> phases.log",
                OS + "/" + ARCH + "/scripts/unconfigure.sh", "echo unconfigure >> phases.log",
                "any/any/scripts/heartbeat.sh", "exit 3");
        File local = tmp.newFolder("local");
        PackagedApplication app = create(new File(tmp.getRoot(), "app.jar"), src, null, null, null);
        Properties config = app.getConfiguration(local).asProperties();
        // name comes from the OS-specific file, while the delay, set only in any/any, survives the
        // merge.
        assertEquals(OS, config.get("name"));
        assertEquals("7", config.get("packager.heartbeat.delay"));

        TestContext context = new TestContext(local, config, null, null, app);
        packager.install(app, context);
        assertEquals("tool", FileUtils.readFileToString(new File(local, "bin/tool.txt"), "UTF-8"));
        // The template sees the merged name and the host name.
        assertEquals("name=" + OS + " host=" + HostnameUtil.getHostname(),
                FileUtils.readFileToString(new File(local, "conf/app.conf"), "UTF-8"));
        assertTrue(app.configure(context));
        assertTrue(app.start(context));
        assertTrue(app.discover(context));
        // Exit status 3 makes the heartbeat fail.
        assertFalse(app.heartbeat(context));
        assertTrue(app.stop(context));
        assertTrue(app.unconfigure(context));
        // No uninstall script exists and the phase still succeeds; neither it nor the heartbeat
        // writes to the log, hence six lines.
        assertTrue(app.uninstall(context));
        assertEquals(Arrays.asList("install", "configure", "start", "discover", "stop", "unconfigure"),
                FileUtils.readLines(new File(local, "phases.log"), "UTF-8"));
    }

    @Test
    public void shellScriptsSeeTheirEnvironmentAndRunInTheLocalDirectory() throws Exception {
        // The script dumps the selected environment variables sorted, then its working directory.
        File src = source("any/any/scripts/start.sh",
                "env | grep -E '^(PACKAGE_PROPERTY_MY|FOO|SERVICE_URL_|HOST|LOCAL_DIR|DISCOVERY_SCOPE|PACKAGER_TMP|INSTANCE)' | sort > env.txt\npwd >> env.txt");
        File local = tmp.newFolder("local");
        // Read back from the written jar rather than using the object create returned.
        PackagedApplication app = packager.read(writeJar(src));
        Properties config = new Properties();
        config.put("my.key", "v1");
        config.put("env.FOO", "bar");
        // Split on whitespace into one SERVICE_URL_ variable per URL scheme, as the expectations
        // below show.
        config.put("env.SERVICE_URLS", "http://h:1/x jdbc:derby://h:2");
        config.put("packager.discovery.scope", "s1");
        assertTrue(app.start(new TestContext(local, config, null, null, app)));
        // my.key maps to PACKAGE_PROPERTY_MY_KEY, env.FOO to FOO, the scope to DISCOVERY_SCOPE,
        // and a null id to INSTANCE=__default; pwd is compared with the canonical path because
        // links are resolved.
        assertEquals(Arrays.asList("DISCOVERY_SCOPE=s1", "FOO=bar", "HOST=" + HostnameUtil.getHostname(), "INSTANCE=__default",
                "LOCAL_DIR=" + local.getAbsolutePath(), "PACKAGER_TMP=" + PackagerConstants.PACKAGER_USER_TMP.getAbsolutePath(),
                "PACKAGE_PROPERTY_MY_KEY=v1", "SERVICE_URL_HTTP=http://h:1/x", "SERVICE_URL_JDBC=jdbc:derby://h:2",
                local.getCanonicalPath()), FileUtils.readLines(new File(local, "env.txt"), "UTF-8"));
    }

    File writeJar(File src) throws Exception {
        // Named after the source folder so jars from different sources do not collide in the tmp
        // root.
        File dest = new File(tmp.getRoot(), src.getName() + ".jar");
        create(dest, src, null, null, null);
        return dest;
    }

    @Test
    public void templateUtilRendersVelocityAndRefusesOtherExtensions() throws Exception {
        // t.txt is written only to show that a template without the .vm extension is refused.
        File dir = source("t.vm", "Hello $who", "t.txt", "Hello");
        TemplateUtil util = new TemplateUtil(new TestContext(dir, new Properties(), null, null, null));
        Map<String, String> props = Collections.singletonMap("who", "world");
        util.process(new File(dir, "t.vm").getAbsolutePath(), new File(dir, "out/hello.txt").getAbsolutePath(), props);
        assertEquals("Hello world", FileUtils.readFileToString(new File(dir, "out/hello.txt"), "UTF-8"));
        try {
            // No executor exists for .txt, so process throws NoSuchExecutorException.
            util.process(new File(dir, "t.txt").getAbsolutePath(), new File(dir, "out/t").getAbsolutePath(), props);
            fail();
        } catch (NoSuchExecutorException expected) {
        }
    }
}

/*
 * Starts an embedded Felix framework from the built bundles plus the chosen discovery jars, with a
 * FileInstall folder that tests write configuration files into. Static helpers build package jars
 * with BundlePackager, read the phase log and state file that an installed package leaves in its
 * local folder, read everything printed to System.out, and poll a condition until it holds.
 */
package com.syvevio.packager.felix;

import static org.junit.Assert.assertTrue;

import com.syvevio.packager.api.PackageType;
import com.syvevio.packager.api.impl.DefaultCreatePackageOptions;
import com.syvevio.packager.api.impl.PackagerConstants;
import com.syvevio.packager.api.impl.PackagerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/** An embedded Felix with the built bundles (target/bundle, less the Gogo shell) and a FileInstall folder. */
class Felix {

    static final File TARGET = new File("target").getAbsoluteFile();

    /** What the framework's bundles print, as well as printed. */
    static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    static {
        // Tees System.out: each byte goes to the original stream and into OUT under OUT's lock,
        // which out() also takes, so it never reads while a byte is being added; only output
        // printed after this class is initialized is captured.
        final PrintStream original = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                synchronized (OUT) {
                    OUT.write(b);
                }
            }
        }, true));
    }

    final Framework framework;
    final File load;

    Felix(String name, String... discoveryJars) throws Exception {
        load = new File(TARGET, name + "-load");
        // The load folder is emptied on each run so that configuration files from an earlier run
        // are not picked up; FileInstall polls it every 200 ms from the start.
        FileUtils.deleteDirectory(load);
        load.mkdirs();
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, new File(TARGET, name + "-cache").getPath());
        // The cache folder is wiped when the framework is first initialized, so bundles from an
        // earlier run are not reinstalled.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put("felix.fileinstall.dir", load.getPath());
        config.put("felix.fileinstall.poll", "200");
        config.put("felix.fileinstall.noInitialDelay", "true");
        framework = new FrameworkFactory().newFramework(config);
        framework.start();
        // All bundles are installed before any is started, so each one can resolve against the
        // others.
        List<Bundle> bundles = new ArrayList<>();
        for (File jar : new File(TARGET, "bundle").listFiles()) {
            if (!jar.getName().contains("gogo")) {
                bundles.add(install(jar));
            }
        }
        for (String jar : discoveryJars) {
            bundles.add(install(new File(TARGET, "discovery/" + jar + ".jar")));
        }
        // Fragments, marked by a Fragment-Host header, are only attached to their host, and
        // starting one would throw.
        for (Bundle bundle : bundles) {
            if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
                bundle.start();
            }
        }
    }

    Bundle install(File jar) throws Exception {
        return framework.getBundleContext().installBundle("file:" + jar.getAbsolutePath());
    }

    /** A package made by BundlePackager whose .sh scripts log each phase with its scope, instance and color. */
    static File pkg(String name, PackageType type, String... pathsAndContents) throws Exception {
        // With no color property each logged line ends in a space; for example, install.sh in
        // scope global writes install global __default followed by a space. The pathsAndContents
        // entries come in path and content pairs written under any/any/, and a pair replaces a
        // default script with the same path.
        File src = new File(TARGET, "packages/" + name);
        FileUtils.deleteDirectory(src);
        for (String phase : new String[] {"install", "configure", "start", "stop", "heartbeat", "unconfigure", "uninstall"}) {
            write(new File(src, "any/any/scripts/" + phase + ".sh"),
                    "echo \"" + phase + " $DISCOVERY_SCOPE $INSTANCE $PACKAGE_PROPERTY_COLOR\" >> \"$LOCAL_DIR/phases.log\"\n");
        }
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            write(new File(src, "any/any/" + pathsAndContents[i]), pathsAndContents[i + 1]);
        }
        File jar = new File(TARGET, "packages/" + name + ".jar");
        PackagerFactory.newPackager().create(jar, new DefaultCreatePackageOptions(name, src, name, "1.0.0", name, type,
                Collections.<String>emptyList(), Collections.<String>emptyList(), null));
        // Clearing the package's local install folder keeps the phases.log and state files of an
        // earlier run out of this one.
        FileUtils.deleteDirectory(local(name));
        return jar;
    }

    static File local(String name) {
        return new File(PackagerConstants.PACKAGER_USER_INSTALL, name);
    }

    static void write(File file, String content) throws IOException {
        FileUtils.writeStringToFile(file, content, "UTF-8");
    }

    static List<String> phases(String name) {
        try {
            File log = new File(local(name), "phases.log");
            // A missing log reads as an empty list, so an await on it keeps polling.
            return log.exists() ? FileUtils.readLines(log, "UTF-8") : Collections.<String>emptyList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String state(String name) {
        try {
            // A missing state file throws out of the predicate and ends await at once, rather than
            // counting as false.
            return FileUtils.readFileToString(new File(local(name), ".singleton_state.json"), "UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String out() {
        synchronized (OUT) {
            return OUT.toString();
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition every 200 ms and fails with timed out once 40 s have passed without
        // it holding.
        for (long end = System.currentTimeMillis() + 40000; !condition.getAsBoolean(); Thread.sleep(200)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }
}

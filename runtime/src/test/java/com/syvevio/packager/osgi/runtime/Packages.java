/*
 * Builds a package for tests with one script per lifecycle phase. Each script appends a line to
 * phases.log in the local directory, and extra files are added on top of these scripts. phases
 * reads the lines back, and await polls a condition for up to thirty seconds.
 */
package com.syvevio.packager.osgi.runtime;

import static org.junit.Assert.assertTrue;

import com.syvevio.packager.api.PackageType;
import com.syvevio.packager.api.PackagedApplication;
import com.syvevio.packager.api.impl.DefaultCreatePackageOptions;
import com.syvevio.packager.api.impl.PackagerFactory;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;

/** Packages made by BundlePackager whose scripts log each phase, with its scope, instance and PACKAGE_PROPERTY_COLOR. */
public class Packages {

    static final String[] PHASES = {"install", "configure", "start", "stop", "heartbeat", "unconfigure", "uninstall"};

    /** Extra files as path, content pairs under any/any, overriding the logging scripts. */
    public static PackagedApplication create(File dir, String... extra) throws Exception {
        File src = new File(dir, "src");
        for (String phase : PHASES) {
            // Each line holds the phase, DISCOVERY_SCOPE, INSTANCE and PACKAGE_PROPERTY_COLOR
            // separated by spaces; an unset variable leaves an empty field, so such lines end in a
            // space.
            write(new File(src, "any/any/scripts/" + phase + ".sh"),
                    "echo \"" + phase + " $DISCOVERY_SCOPE $INSTANCE $PACKAGE_PROPERTY_COLOR\" >> \"$LOCAL_DIR/phases.log\"\n");
        }
        // Extras are written after the defaults, so one at a phase script's path replaces it; an
        // odd count throws on the last path.
        for (int i = 0; i < extra.length; i += 2) {
            write(new File(src, "any/any/" + extra[i]), extra[i + 1]);
        }
        return PackagerFactory.newPackager().create(new File(dir, "package.jar"), new DefaultCreatePackageOptions("demo", src,
                "com.example.demo", "1.0.0", "demo", PackageType.simple, Collections.<String>emptyList(), Collections.<String>emptyList(), null));
    }

    static void write(File file, String content) throws IOException {
        FileUtils.writeStringToFile(file, content, "UTF-8");
    }

    public static List<String> phases(File local) {
        File log = new File(local, "phases.log");
        try {
            // A package that has run no phase yet gives an empty list rather than an error.
            return log.exists() ? FileUtils.readLines(log, "UTF-8") : Collections.<String>emptyList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms and fails with "timed out" after 30000 ms.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(100)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }
}

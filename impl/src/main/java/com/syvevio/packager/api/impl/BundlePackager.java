/*
 * Builds an OSGi bundle jar from a source directory with the bnd Jar class, and wraps jars as
 * JarBackedPackagedApplication. create optionally expands a template jar into a fresh temporary
 * directory. It then copies in the top-level OS directories and the architecture directories below
 * them that match the options, sets a generated manifest, writes the jar to dest and reopens it
 * from disk. Once copying starts, the temporary directory is deleted whether writing succeeds or
 * fails. The lifecycle methods only forward to the application.
 */
package com.syvevio.packager.api.impl;

import aQute.lib.osgi.Jar;

import com.syvevio.packager.api.CreatePackageOptions;
import com.syvevio.packager.api.LifecycleContext;
import com.syvevio.packager.api.PackagedApplication;
import com.syvevio.packager.api.Packager;
import com.syvevio.packager.api.PackagerException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundlePackager implements Packager {

	private static final Logger log = LoggerFactory.getLogger(BundlePackager.class);
	
	@Nonnull
	public PackagedApplication create(@Nonnull File dest, @Nonnull CreatePackageOptions options) throws PackagerException {
		try {
			log.debug("Creating Jar");
			
			if (dest.isDirectory()) throw new PackagerException("Destination should be a file.");
			
			File src = options.getSourceDir();
			
			if (!src.exists()) throw new PackagerException("Source directory (" + src.getAbsolutePath() + ") does not exist.");
			if (!src.isDirectory()) throw new PackagerException("Source should be a directory.");
			
			// A random UUID name keeps concurrent create calls from sharing a work directory under
			// PACKAGER_USER_TMP.
			File tempDir = new File(PackagerConstants.PACKAGER_USER_TMP, "create-temp-src-" + UUID.randomUUID().toString());
			tempDir.mkdirs();
			
			File templatePackage = options.getTemplatePackage();
			if (templatePackage != null) {
				// The template is expanded first, so files copied afterwards from the source
				// overwrite template files at the same path.
				try (Jar template = new Jar(templatePackage)) {
					template.expand(tempDir);
				}
			} 
			
			try {
				File[] osDirs = src.listFiles((FileFilter) DirectoryFileFilter.INSTANCE);
				for (File osDir : osDirs) {
					// Example: with targets [linux] and source directories any, linux and windows,
					// "any" is copied whole, linux is filtered by architecture, and windows is
					// skipped. With no targets or an empty target list, every OS directory is
					// copied whole.
					if (options.getTargetOperatingSystems() == null || options.getTargetOperatingSystems().isEmpty() || osDir.getName().equals("any")) {
						FileUtils.copyDirectory(osDir, new File(tempDir, osDir.getName()));
					} else if (options.getTargetOperatingSystems().contains(osDir.getName())) {
						File targetOSDir = new File(tempDir, osDir.getName());
						// The OS directory is created even when none of its architecture
						// directories match, so it can end up empty in the jar.
						targetOSDir.mkdirs();
						File[] archDirs = osDir.listFiles((FileFilter) DirectoryFileFilter.INSTANCE);
						for (File archDir : archDirs) {
							// This applies the same rule one level down. With architectures
							// [x86_64], linux/any and linux/x86_64 are copied, while linux/i386 is
							// skipped.
							if (options.getTargetArchitectures() == null || options.getTargetArchitectures().isEmpty() || archDir.getName().equals("any")) {
								FileUtils.copyDirectory(archDir, new File(targetOSDir, archDir.getName()));
							} else if (options.getTargetArchitectures().contains(archDir.getName())) {
								FileUtils.copyDirectory(archDir, new File(targetOSDir, archDir.getName()));
							}
						}
					}
				}
				
				// The jar content is exactly the assembled temporary directory: template files
				// plus the selected OS and architecture trees.
				Jar jar = new Jar(options.getName(), tempDir);
				Manifest manifest = new Manifest();
				Attributes mainAttributes = manifest.getMainAttributes();
				setAttribute(mainAttributes, "Bundle-Name", options.getName());
				setAttribute(mainAttributes, "Packager-PackageType", options.getPackageType().name());
				setAttribute(mainAttributes, "Bundle-SymbolicName", options.getSymbolicName());
				setAttribute(mainAttributes, "Bundle-Version", options.getVersion());
				setAttribute(mainAttributes, "Bundle-Description", options.getDescription());
				setAttribute(mainAttributes, "Created-By", "Syvevio Packager");
				setAttribute(mainAttributes, "Built-By", System.getProperty("user.name"));
				setAttribute(mainAttributes, "Manifest-Version", "1");
				setAttribute(mainAttributes, "Bundle-ManifestVersion", "2");

				// The symbolic name is also exported as a package name. For example, symbolic name
				// a.b with version 1.0 gives a.b;version="1.0".
				setAttribute(mainAttributes, "Export-Package", options.getSymbolicName() + ";version=\"" + options.getVersion() + "\"");
				setAttribute(mainAttributes, "Import-Package", "com.syvevio.packager.osgi.runtime");
				// Every bundle imports the runtime package and names its activator, so that
				// package must be present where the bundle is installed.
				setAttribute(mainAttributes, "Bundle-Activator", "com.syvevio.packager.osgi.runtime.PackagerBundleActivator");
				
				jar.setManifest(manifest);
				
				log.debug("Write Jar " + dest);
				if (dest.isDirectory()) throw new PackagerException("Output file (" + dest.getAbsolutePath() + ") cannot be a directory");
				// getAbsoluteFile lets a bare relative name such as out.jar still resolve a parent
				// directory, which mkdirs then creates if needed.
				File parentFile = dest.getAbsoluteFile().getParentFile();
				if (parentFile == null) throw new PackagerException("Could not obtain parent directory for " + dest.getAbsolutePath());
				parentFile.mkdirs();
				jar.write(dest);
				
				// The returned application reads the file just written, not the in-memory jar.
				return new JarBackedPackagedApplication(new Jar(dest));
			} finally {
				FileUtils.deleteDirectory(tempDir);
			}
		} catch (IOException ex) {
			throw new PackagerException(ex);
		} catch (Exception ex) {
			// PackagerExceptions thrown inside the try are also caught here and wrapped in a new
			// PackagerException.
			throw new PackagerException(ex);
		}
	}

	@Nonnull
	public PackagedApplication read(@Nonnull File src) throws IOException {
		return new JarBackedPackagedApplication(new Jar(src));
	}

	private void setAttribute(@Nonnull Attributes mainAttributes, String keyString, @Nullable String value) {
		Attributes.Name key = new Attributes.Name(keyString);
		// A null value becomes an empty attribute. Attributes.Name throws IllegalArgumentException
		// for a name with characters a manifest header cannot hold.
		mainAttributes.put(key, value == null ? "" : value);
	}

	public void install(@Nonnull PackagedApplication application, @Nonnull LifecycleContext lifecycleContext) throws PackagerException {
		// Each lifecycle method forwards to the application and drops the boolean result it
		// returns.
		application.install(lifecycleContext);
	}

	public void configure(@Nonnull PackagedApplication application, @Nonnull LifecycleContext lifecycleContext) throws PackagerException {
		application.configure(lifecycleContext);
	}

	public void unconfigure(@Nonnull PackagedApplication application, @Nonnull LifecycleContext lifecycleContext) throws PackagerException {
		application.unconfigure(lifecycleContext);
	}

	public void reconfigure(@Nonnull PackagedApplication application, @Nonnull LifecycleContext lifecycleContext) throws PackagerException {
		application.reconfigure(lifecycleContext);
	}

	public void start(@Nonnull PackagedApplication application, @Nonnull LifecycleContext lifecycleContext) throws PackagerException {
		application.start(lifecycleContext);
	}

	public void stop(@Nonnull PackagedApplication application, @Nonnull LifecycleContext lifecycleContext) throws PackagerException {
		application.stop(lifecycleContext);
	}

	public void uninstall(@Nonnull PackagedApplication application, @Nonnull LifecycleContext lifecycleContext) throws PackagerException {
		application.uninstall(lifecycleContext);
	}

}

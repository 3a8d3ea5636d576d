/*
 * Takes a package jar's content apart for one platform: it extracts artifacts into the lifecycle's
 * local directory, renders templates with the package configuration, runs a phase's script from a
 * temporary copy and merges package.properties. Each method walks the platform folders in the same
 * order, so a file in a more specific folder replaces one in a less specific folder. Scripts and
 * templates are copied to temporary files under the packager's temp folder and deleted after use.
 */
package com.syvevio.packager.api.impl.internal;

import aQute.lib.osgi.Jar;
import aQute.lib.osgi.Resource;

import com.syvevio.packager.api.LifecycleContext;
import com.syvevio.packager.api.impl.PackagerConstants;
import com.syvevio.packager.api.impl.PackagerUtil;
import com.syvevio.packager.api.impl.script.ScriptExecutionException;
import com.syvevio.packager.api.impl.script.ScriptExecutionResult;
import com.syvevio.packager.api.impl.script.ScriptExecutorFactory;
import com.syvevio.packager.api.impl.script.executors.model.TemplateUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a package jar: the platform folders {@code any/any}, {@code any/ARCH}, {@code OS/any} and {@code OS/ARCH}, in
 * that order, each holding {@code artifacts/}, {@code templates/}, {@code scripts/PHASE.sh|js} and
 * {@code package.properties}; a later folder overrides an earlier one.
 */
public class JarExtractor {

	private static final Logger log = LoggerFactory.getLogger(JarExtractor.class);

	/**
	 * The order matters: within one folder a js script is looked up after the sh one and so takes
	 * its place.
	 */
	private static final String[] SCRIPT_EXTENSIONS = {"sh", "js"};

	@Nonnull
	private final Jar jar;

	public JarExtractor(@Nonnull Jar jar) {
		this.jar = jar;
	}

	@Nonnull
	private static String[] platformFolders() {
		String os = PackagerConstants.OS;
		String arch = PackagerConstants.ARCH;
		// For OS o and ARCH a this gives any/any/, any/a/, o/any/ and o/a/, from least to most
		// specific.
		return new String[] {"any/any/", "any/" + arch + "/", os + "/any/", os + "/" + arch + "/"};
	}

	/**
	 * The files under a subfolder of the platform folders that apply, by their path below it; a later folder's file
	 * replaces an earlier one's.
	 */
	@Nonnull
	private Map<String, Resource> resourcesUnder(@Nonnull String subfolder) {
		// Keys are paths below the subfolder, so any/any/artifacts/bin/run and
		// o/any/artifacts/bin/run share the key bin/run and the later folder's resource wins,
		// while LinkedHashMap keeps the key at its first position. Entries ending in / are folders
		// and are skipped.
		Map<String, Resource> resources = new LinkedHashMap<String, Resource>();
		for (String folder : platformFolders()) {
			String prefix = folder + subfolder;
			for (Map.Entry<String, Resource> entry : jar.getResources().entrySet()) {
				if (entry.getKey().startsWith(prefix) && !entry.getKey().endsWith("/")) {
					resources.put(entry.getKey().substring(prefix.length()), entry.getValue());
				}
			}
		}
		return resources;
	}

	public void installArtifacts(@Nonnull LifecycleContext lifecycleContext) {
		for (Map.Entry<String, Resource> entry : resourcesUnder("artifacts/").entrySet()) {
			extract(entry.getValue(), new File(lifecycleContext.getLocalDirectory(), entry.getKey()));
		}
	}

	public void installTemplates(@Nonnull LifecycleContext lifecycleContext) {
		TemplateUtil templateUtil = new TemplateUtil(lifecycleContext);
		for (Map.Entry<String, Resource> entry : resourcesUnder("templates/").entrySet()) {
			String relative = entry.getKey();
			// The last extension becomes the temporary copy's suffix and is cut from the
			// destination, so conf/app.properties.vm renders to conf/app.properties through a .vm
			// file; with no dot the whole name serves as the suffix and the destination keeps it.
			int dot = relative.lastIndexOf('.');
			File template = extractToTemp(entry.getValue(), relative.substring(dot + 1));
			try {
				File destination = new File(lifecycleContext.getLocalDirectory(), dot < 0 ? relative : relative.substring(0, dot));
				templateUtil.process(template.getAbsolutePath(), destination.getAbsolutePath(),
						lifecycleContext.getConfigurationProperties().asProperties());
			} catch (IOException e) {
				throw new IllegalStateException("Could not render template " + relative, e);
			} finally {
				// The temporary copy is deleted whether rendering succeeds or fails.
				FileUtils.deleteQuietly(template);
			}
		}
	}

	/**
	 * Runs the script of a lifecycle phase, if the package has one.
	 *
	 * @return false when the script's result is a failure; true when it succeeds or there is no script.
	 */
	public boolean executeLifecycleScripts(@Nonnull String phase, @Nonnull LifecycleContext lifecycleContext) {
		Resource script = null;
		String extension = null;
		for (String folder : platformFolders()) {
			for (String candidate : SCRIPT_EXTENSIONS) {
				Resource resource = jar.getResource(folder + "scripts/" + phase + "." + candidate);
				if (resource != null) {
					script = resource;
					extension = candidate;
				}
			}
		}
		if (script == null) {
			PackagerUtil.debugShell(log, "No " + phase + " script.");
			return true;
		}
		File scriptFile = extractToTemp(script, extension);
		try {
			ScriptExecutionResult result = ScriptExecutorFactory.getExecutorForExtension(extension).execute(scriptFile, lifecycleContext);
			PackagerUtil.debugShell(log, phase + "." + extension + ": " + result);
			return !result.isFailure();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		} catch (IOException | ScriptExecutionException e) {
			PackagerUtil.error(log, e);
			return false;
		} finally {
			FileUtils.deleteQuietly(scriptFile);
		}
	}

	@Nonnull
	public Properties getConfiguration(@Nullable File localDirectory) {
		Properties properties = new Properties();
		// The files are loaded into one Properties in folder order, so a key in a more specific
		// folder overwrites the same key from any/any.
		for (String folder : platformFolders()) {
			Resource resource = jar.getResource(folder + "package.properties");
			if (resource != null) {
				try (InputStream in = resource.openInputStream()) {
					properties.load(in);
				} catch (Exception e) {
					throw new IllegalStateException("Could not read " + folder + "package.properties", e);
				}
			}
		}
		return properties;
	}

	@Nonnull
	private File extractToTemp(@Nonnull Resource resource, String extension) {
		try {
			// The temp folder is created if needed, and createTempFile picks a unique name in it.
			PackagerConstants.PACKAGER_USER_TMP.mkdirs();
			File file = File.createTempFile("packager-", "." + extension, PackagerConstants.PACKAGER_USER_TMP);
			extract(resource, file);
			return file;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private void extract(@Nonnull Resource resource, @Nonnull File destination) {
		try (InputStream in = resource.openInputStream()) {
			// copyInputStreamToFile creates the destination's parent folders; any failure is
			// rethrown unchecked, naming the destination.
			FileUtils.copyInputStreamToFile(in, destination);
		} catch (Exception e) {
			throw new IllegalStateException("Could not extract to " + destination, e);
		}
	}
}

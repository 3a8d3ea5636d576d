/*
 * Runs an application packaged as a jar by delegating to JarExtractor. Each lifecycle step
 * executes the scripts registered under that step's name and returns their boolean result. install
 * first deploys the jar's artifacts and then its templates before running the install scripts.
 * Configuration comes from the extractor as Properties, wrapped in a PropertyPackageConfiguration.
 */
package com.syvevio.packager.api.impl;

import aQute.lib.osgi.Jar;

import com.syvevio.packager.api.LifecycleContext;
import com.syvevio.packager.api.ModifiablePackageConfiguration;
import com.syvevio.packager.api.PackagedApplication;
import com.syvevio.packager.api.impl.internal.JarExtractor;

import java.io.File;
import java.util.Properties;

import javax.annotation.Nonnull;

public class JarBackedPackagedApplication implements PackagedApplication {

	@Nonnull
	private final JarExtractor jarExtractor;
	
	private Jar jar;
	
	public JarBackedPackagedApplication(Jar jar)  {
		// The extractor works over the same jar that getJar returns.
		jarExtractor = new JarExtractor(jar);
		this.jar = jar;
	}

	@Nonnull
	public static JarBackedPackagedApplication create(@Nonnull Jar jar) {
		return new JarBackedPackagedApplication(jar);
	}

	@Override
	public boolean install(@Nonnull LifecycleContext lifecycleContext) {
		// This first two methods are not scripted and are special. They deploy artifacts
		// provided by the bundle.
		jarExtractor.installArtifacts(lifecycleContext);
		// Artifacts and templates are placed before the install scripts run, so those scripts can
		// use them.
		jarExtractor.installTemplates(lifecycleContext);
		
		// Must be the last line.
		return jarExtractor.executeLifecycleScripts("install", lifecycleContext);
	}
	
	@Override
	public boolean configure(@Nonnull LifecycleContext lifecycleContext) {
		return jarExtractor.executeLifecycleScripts("configure", lifecycleContext);
	}
	
	@Override
	public boolean reconfigure(@Nonnull LifecycleContext lifecycleContext) {
		return jarExtractor.executeLifecycleScripts("reconfigure", lifecycleContext);
	}
	
	@Override
	public boolean unconfigure(@Nonnull LifecycleContext lifecycleContext) {
		return jarExtractor.executeLifecycleScripts("unconfigure", lifecycleContext);
	}
	
	@Override
	public boolean heartbeat(@Nonnull LifecycleContext lifecycleContext) {
		// BundlePackager forwards no heartbeat or discover call, so these steps are reached only
		// through PackagedApplication directly.
		return jarExtractor.executeLifecycleScripts("heartbeat", lifecycleContext);
	}

	@Override
	public boolean discover(@Nonnull LifecycleContext lifecycleContext) {
		return jarExtractor.executeLifecycleScripts("discover", lifecycleContext);
	}

	@Override
	public boolean start(@Nonnull LifecycleContext lifecycleContext) {
		return jarExtractor.executeLifecycleScripts("start", lifecycleContext);
	}

	@Override
	public boolean stop(@Nonnull LifecycleContext lifecycleContext) {
		return jarExtractor.executeLifecycleScripts("stop", lifecycleContext);
	}
	
	@Override
	public boolean uninstall(@Nonnull LifecycleContext lifecycleContext) {
		// Must be the last line.
		return jarExtractor.executeLifecycleScripts("uninstall", lifecycleContext);
	}
	
	public ModifiablePackageConfiguration getConfiguration(File localDirectory) {
		// The extractor's Properties for the given directory are wrapped so the caller gets a
		// modifiable configuration.
		Properties props = jarExtractor.getConfiguration(localDirectory);
		return new PropertyPackageConfiguration(props);
	}
	
	public Jar getJar() {
		return jar;
	}
	
}

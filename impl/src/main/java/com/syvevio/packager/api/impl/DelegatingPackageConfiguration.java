/*
 * Merges several configurations in the order given, with later ones overriding earlier ones, both
 * for single lookups and for the Properties export. With no delegates, get returns the default and
 * asProperties returns an empty set.
 */
package com.syvevio.packager.api.impl;

import com.syvevio.packager.api.PackageConfiguration;

import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DelegatingPackageConfiguration extends AbstractPackageConfiguration {

	private PackageConfiguration[] config;

	public DelegatingPackageConfiguration(PackageConfiguration... configurations) {
		config = configurations;
	}
	
	@Nullable
	public Object get(String key, String defaultValue) {
		Object result = null;
		for (PackageConfiguration configuration : config) {
			// Each delegate is asked with a null default. Passing defaultValue would make every
			// delegate return non-null, so a delegate lacking the key could not be told apart.
			// Example: A has x=1 and B lacks x, giving 1; if both have x, B's value wins.
			Object delegatedResult = configuration.get(key, null);
			if (delegatedResult != null) {
				// Make sure the last one (in order of configuration) wins.
				result = delegatedResult;
			}
		}
		return result == null ? defaultValue : result;
	}

	@Nonnull
	public Properties asProperties() {
		Properties properties = new Properties();
		for (PackageConfiguration packageConfiguration : config) {
			// Keys are added in delegate order, so later delegates overwrite the same keys,
			// matching the precedence used by get.
			properties.putAll(packageConfiguration.asProperties());
		}
		return properties;
	}

	public boolean hasValue(String key) {
		// True if any delegate holds a non-null value for the key.
		return get(key, null) != null;
	}
	
}

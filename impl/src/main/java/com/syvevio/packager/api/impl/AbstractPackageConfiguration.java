/*
 * Builds the typed getters on top of the subclass's raw get lookup. The default is passed in as
 * text, and the result is converted with the standard parse methods.
 */
package com.syvevio.packager.api.impl;

import com.syvevio.packager.api.PackageConfiguration;

/**
 * A base class from which all implementations of {@link PackageConfiguration} should extend.
 */
public abstract class AbstractPackageConfiguration implements PackageConfiguration {

	
	@Override
	public String getString(String key, String defaultValue) {
		Object value = get(key, defaultValue);
		return value == null ? null : String.valueOf(value);
	}

	public int getInteger(String key, int defaultValue) {
		// When the key is missing, the default makes a round trip, for example 5 becomes "5" and
		// then 5 again. A stored value that isn't an integer throws NumberFormatException.
		return Integer.parseInt(String.valueOf(get(key, String.valueOf(defaultValue))));
	}

	public double getDecimal(String key, double defaultValue) {
		return Double.parseDouble(String.valueOf(get(key, String.valueOf(defaultValue))));
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		// Boolean.parseBoolean gives false for any text other than "true" in any case, so a stored
		// "yes" reads as false.
		return Boolean.parseBoolean(String.valueOf(get(key, String.valueOf(defaultValue))));
	}

}

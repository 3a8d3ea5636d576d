/*
 * Wraps a Properties object for reading and writing package configuration and keeps a set of
 * Observers for each key. put changes values without notifying anyone, and fire pushes a key's
 * current value to that key's observers.
 */
package com.syvevio.packager.api.impl;

import com.syvevio.packager.api.ModifiablePackageConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link ModifiablePackageConfiguration} over a {@link Properties}, whose observers on a key are handed that key's value
 * when it is fired.
 */
public class PropertyPackageConfiguration extends AbstractPackageConfiguration implements ModifiablePackageConfiguration {

	@Nonnull
	private final Properties properties;

	@Nonnull
	private final Map<String, Set<Observer>> listeners = new ConcurrentHashMap<String, Set<Observer>>();

	public PropertyPackageConfiguration(@Nonnull Properties properties) {
		this.properties = properties;
	}

	@Nullable
	public Object get(String key, String defaultValue) {
		// Properties cannot hold null values, so the default applies exactly when the key is
		// absent.
		Object value = properties.get(key);
		return value == null ? defaultValue : value;
	}

	@Nonnull
	public Properties asProperties() {
		// Returns a copy, so changes made to it do not reach this configuration.
		Properties copy = new Properties();
		copy.putAll(properties);
		return copy;
	}

	public boolean hasValue(String key) {
		return properties.containsKey(key);
	}

	public void putAll(HashMap<String, Object> values) {
		properties.putAll(values);
	}

	public void put(@Nonnull String key, @Nonnull Object value) {
		properties.put(key, value);
	}

	public void registerListener(String key, Observer observer) {
		// computeIfAbsent creates each key's set atomically; the set ignores an observer added
		// twice and lets fire iterate over a snapshot while listeners change.
		listeners.computeIfAbsent(key, k -> new CopyOnWriteArraySet<Observer>()).add(observer);
	}

	public void removeListener(String key, Observer observer) {
		Set<Observer> observers = listeners.get(key);
		if (observers != null) {
			observers.remove(observer);
		}
	}

	public void fire(String key) {
		Set<Observer> observers = listeners.get(key);
		if (observers != null) {
			for (Observer observer : observers) {
				// Observers get a null Observable and the current value, which is null if the key
				// is unset.
				observer.update(null, properties.get(key));
			}
		}
	}
}

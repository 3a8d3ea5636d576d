/*
 * Writable configuration that adds bulk and single puts, per-key `Observer` registration, and
 * `fire` to notify a key's observers on demand.
 */
package com.syvevio.packager.api;

import java.util.HashMap;
import java.util.Observer;

import javax.annotation.Nonnull;

public interface ModifiablePackageConfiguration extends PackageConfiguration {

    void putAll(HashMap<String, Object> properties);

    void put(@Nonnull String key, @Nonnull Object value);

    void registerListener(String key, Observer observer);

    void removeListener(String key, Observer observer);

    void fire(String key);
}

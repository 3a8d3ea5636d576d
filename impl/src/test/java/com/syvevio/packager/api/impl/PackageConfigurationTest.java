/*
 * Checks the configuration classes: a DelegatingPackageConfiguration layered over two property
 * configurations, its typed getters with defaults, its conversion back to Properties, and
 * observers keyed by property name that fire and removeListener manage.
 */
package com.syvevio.packager.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.Properties;

import org.junit.Test;

public class PackageConfigurationTest {

    /**
     * Keys and values are taken in pairs and kept as given, so 30 stays an Integer while "0.5"
     * stays a string.
     */
    private static PropertyPackageConfiguration config(Object... keysAndValues) {
        Properties properties = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new PropertyPackageConfiguration(properties);
    }

    @Test
    public void layersGiveTheLastValueAndParseTypes() {
        PropertyPackageConfiguration base = config("a", "1", "delay", 30, "flag", "true", "ratio", "0.5");
        PropertyPackageConfiguration over = config("a", "2");
        // The later layer wins, so "a" reads "2" from over rather than "1" from base.
        DelegatingPackageConfiguration layered = new DelegatingPackageConfiguration(base, over);

        assertEquals("2", layered.getString("a", "x"));
        // The stored Integer 30 comes back as it is, while "true" and "0.5" are parsed from
        // strings.
        assertEquals(30, layered.getInteger("delay", 0));
        assertTrue(layered.getBoolean("flag", false));
        assertEquals(0.5, layered.getDecimal("ratio", 0), 0.0);
        assertEquals(7, layered.getInteger("missing", 7));
        assertNull(base.get("missing", null));
        assertFalse(layered.hasValue("missing"));
        Properties all = layered.asProperties();
        assertEquals("2", all.get("a"));
        // asProperties keeps the Integer rather than turning it into a string.
        assertEquals(30, all.get("delay"));
    }

    @Test
    public void observersAreHandedTheValueOfTheKeyFired() {
        PropertyPackageConfiguration config = config("packager.heartbeat.delay", 5);
        final List<Object> handed = new ArrayList<>();
        Observer observer = (observable, value) -> handed.add(value);
        config.registerListener("packager.heartbeat.delay", observer);
        // Hands 5; after the put the next fire hands 9; "other" has no observer and the fire after
        // removal reaches none, leaving exactly [5, 9].
        config.fire("packager.heartbeat.delay");
        config.put("packager.heartbeat.delay", 9);
        config.fire("packager.heartbeat.delay");
        config.fire("other");
        config.removeListener("packager.heartbeat.delay", observer);
        config.fire("packager.heartbeat.delay");
        assertEquals(List.of(5, 9), handed);
    }
}

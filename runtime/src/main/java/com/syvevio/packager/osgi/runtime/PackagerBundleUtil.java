/*
 * Copies every key of an OSGi Dictionary into a new HashMap, turning each key into a String with
 * String.valueOf.
 */
package com.syvevio.packager.osgi.runtime;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;

import javax.annotation.Nonnull;

class PackagerBundleUtil {
    /**
     * @param configuration Dictionary<String, String> configuration.
     * @return Map<String, Object> properties.
     */
    @Nonnull
    public static HashMap<String, Object> dictionaryToMap(@Nonnull Dictionary configuration) {
        // A new map is built on each call, so an empty dictionary gives an empty map.
        HashMap<String, Object> configurationProperties = new HashMap<String, Object>();

        for (Enumeration keyEnumeration = configuration.keys(); keyEnumeration.hasMoreElements(); ) {
            String key = String.valueOf(keyEnumeration.nextElement());
            configurationProperties.put(key, configuration.get(key));
        }
        return configurationProperties;
    }
}

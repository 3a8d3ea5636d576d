/*
 * Wraps an ApplicationDiscoveryService so references can be published, retracted, listed and
 * watched, either as ApplicationServiceReference objects or as plain URI strings. The string
 * methods check the URI against a scheme pattern before they build a reference. The lookup and
 * prefix methods read the service's active set again on each call, so their results show that
 * moment only. Every method works through the one service given at construction, and the class
 * keeps no state of its own.
 */
package com.syvevio.packager.api.impl.script.executors.model;

import com.syvevio.packager.api.PackagerException;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryListener;
import com.syvevio.packager.api.discovery.ApplicationDiscoveryService;
import com.syvevio.packager.api.discovery.ApplicationServiceReference;
import com.syvevio.packager.api.impl.PackagerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//@formatter:off
@SuppressWarnings("unused")
public class DiscoveryUtil
{
    private static final Logger log = LoggerFactory.getLogger(DiscoveryUtil.class);
    private final ApplicationDiscoveryService discoveryService;

    /**
     * A null service is logged as an error but still stored, not rejected; of the methods here
     * only retract(String) checks for it, and then returns false.
     */
    public DiscoveryUtil(ApplicationDiscoveryService discoveryService) {
        if (discoveryService == null) {
            PackagerUtil.debugDiscovery(log, "NULL DISCOVERY SERVICE FOR DISCOVERY UTIL");
            log.error("************* Cannot have a null discovery service. *****************");
        }
        this.discoveryService = discoveryService;
    }

    public void publish(@Nonnull ApplicationServiceReference serviceReference) throws PackagerException {
        discoveryService.publish(serviceReference);
    }

    public void retract(@Nonnull ApplicationServiceReference serviceReference) {
        discoveryService.retract(serviceReference);
    }

    @Nonnull
    public ApplicationServiceReference[] getReferences() {
        Set<ApplicationServiceReference> refs = discoveryService.getActiveReferences();
        // The result is a new array, so later changes to the service's set do not show in it.
        return refs.toArray(new ApplicationServiceReference[refs.size()]);
    }

    public void removeConsumer(@Nonnull ApplicationDiscoveryListener listener) {
        discoveryService.removeListener(listener);
    }

    public void addConsumer(@Nonnull ApplicationDiscoveryListener listener) throws Exception {
        discoveryService.addListener(listener);
    }

    public boolean publish(@Nonnull String url) throws PackagerException {
        if (!url.matches("[a-zA-Z][a-zA-Z0-9]+:.*")) {
            throw new PackagerException("Url " + url + " is malformed.");
        }
        discoveryService.publish(new ApplicationServiceReference(url));
        // Returns true whenever no exception is thrown, so failures reach the caller only as
        // PackagerException.
        return true;
    }

    public boolean publish(@Nonnull String url, int ttl) throws PackagerException {
        if (!url.matches("[a-zA-Z][a-zA-Z0-9]+:.*")) {
            throw new PackagerException("Url " + url + " is malformed.");
        }
        // The ttl is handed to the reference unchanged; its unit and meaning belong to
        // ApplicationServiceReference.
        discoveryService.publish(new ApplicationServiceReference(url, ttl));
        return true;
    }

    public void retractAllStartingWith(@Nonnull String prefix) {
        // Matching is done once, before the loop, so references that appear while the loop runs
        // are left in place.
        String refs[] = referencesStartingWith(prefix);
        for (String ref : refs) {
            try {
                retract(ref);
            } catch (PackagerException e) {
                // A failure on one reference is printed and the loop goes on with the rest, so the
                // caller is not told which retractions failed.
                e.printStackTrace();
            }
        }
    }

    public boolean retract(@Nonnull String url) throws PackagerException {
        if (!url.matches("[a-zA-Z][a-zA-Z0-9]+:.*")) {
            throw new PackagerException("Url " + url + " is malformed.");
        }
        if (discoveryService != null) {
            discoveryService.retract(new ApplicationServiceReference(url));
            return true;
        }
        return false;
    }

    public boolean isActive(@Nonnull String url) {
        // Compares whole URI strings exactly; a URI that only begins with url does not count,
        // which is what isActiveWithPrefix is for.
        return Arrays.asList(getReferencesAsStrings()).contains(url);
    }

    public boolean isActiveWithPrefix(@Nonnull String prefix) {
        return referencesStartingWith(prefix).length > 0;
    }

    public String[] referencesStartingWith(@Nonnull String prefix) {
        // Both checks run before the service is read, so a null or empty prefix throws
        // IllegalArgumentException even when nothing is published.
        if (prefix == null) {
            throw new IllegalArgumentException("Null prefix for referencesStartingWith");
        }
        if (prefix.length() < 1) {
            throw new IllegalArgumentException("Empty prefix for referencesStartingWith");
        }
        // filter out any which don't start with prefix, then return the remaining which do.
        ArrayList<String> result = new ArrayList<>();
        for (ApplicationServiceReference reference : getReferences()) {
            if (reference.getUri().startsWith(prefix)) {
                result.add(reference.getUri());
            }
        }
        return result.toArray(new String[result.size()]);
    }

    @Nonnull
    public String[] getReferencesAsStrings() {
        // The HashSet folds URIs shared by several references into one entry, and the order of the
        // result is not fixed.
        Set<String> locationsAsStrings = new HashSet<>();
        Set<ApplicationServiceReference> locations = discoveryService.getActiveReferences();
        for (ApplicationServiceReference location : locations) {
            locationsAsStrings.add(location.getUri());
        }
        return(locationsAsStrings.toArray(new String[locations.size()]));
    }

}
//@formatter:on

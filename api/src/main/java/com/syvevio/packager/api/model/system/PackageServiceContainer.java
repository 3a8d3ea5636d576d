/*
 * Base for models that hold optional lists of packages and services. The stored lists may be null,
 * but the list getters substitute empty lists, so callers never get null from them. The combined
 * and name-deduplicated views are rebuilt on every call and are marked JsonIgnore, so they stay
 * out of Jackson output.
 */
package com.syvevio.packager.api.model.system;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonIgnore;

public abstract class PackageServiceContainer {
    @Nullable
    protected List<PackageModel> packages;
    @Nullable
    private List<ServiceModel> services;

    @Nonnull
    public List<PackageModel> getPackages() {
        // Returns the stored list itself rather than a copy, so changes made through it reach this
        // object. The empty fallback is immutable.
        if (packages == null) {
            return Collections.emptyList();
        } else {
            return packages;
        }
    }

    public void setPackages(@Nullable List<PackageModel> packages) {
        this.packages = packages;
    }

    @Nonnull
    @JsonIgnore
    public List<ServiceOrPackageModel> getPackagesAndServices() {
        // Packages come before services and duplicates are kept. The null checks only skip lists
        // the getters would already return empty.
        ArrayList<ServiceOrPackageModel> result = new ArrayList<>();
        if (packages != null) {
            result.addAll(getPackages());
        }
        if (services != null) {
            result.addAll(getServices());
        }
        return result;
    }

    @JsonIgnore
    @Nonnull
    public Collection<ServiceOrPackageModel> getUniquePackagesAndServices() {
        // Entries are keyed by getName, so a later entry with the same name replaces an earlier
        // one. Services are added last and override packages: a package "a" and a service "a"
        // leave only the service. HashMap order is unspecified.
        HashMap<String, ServiceOrPackageModel> result = new HashMap<>();
        for (PackageModel packageModel : getPackages()) {
            result.put(packageModel.getName(), packageModel);
        }
        for (ServiceModel service : getServices()) {
            result.put(service.getName(), service);
        }
        return result.values();
    }

    @JsonIgnore
    public Collection<PackageModel> getUniquePackages() {
        HashMap<String, PackageModel> result = new HashMap<>();
        for (PackageModel packageModel : getPackages()) {
            result.put(packageModel.getName(), packageModel);
        }
        return result.values();
    }

    @JsonIgnore
    public Collection<ServiceModel> getUniqueServices() {
        HashMap<String, ServiceModel> result = new HashMap<>();
        for (ServiceModel service : getServices()) {
            result.put(service.getName(), service);
        }
        return result.values();
    }

    @Nonnull
    public List<ServiceModel> getServices() {
        if (services == null) {
            return Collections.emptyList();
        } else {
            return services;
        }
    }

    public void setServices(@Nullable List<ServiceModel> services) {
        this.services = services;
    }
}

/*
 * A package entry whose type is either set explicitly or inferred from its configuration.
 */
package com.syvevio.packager.api.model.system;

import com.syvevio.packager.api.PackageType;

public class PackageModel extends ServiceOrPackageModel {
    private PackageType type;

    /**
     * An explicit type wins. Otherwise a single configuration gives singleton, a configurations
     * value gives factory, and neither gives simple. Because configuration is checked first,
     * having both set also gives singleton.
     */
    public PackageType getTypeWithDefault() {
        if (type == null) {
            if (configuration != null) {
                return PackageType.singleton;
            } else if (configurations != null) {
                return PackageType.factory;
            } else {
                return PackageType.simple;
            }
        } else {
            return type;
        }
    }

    public PackageType getType() {
        return type;
    }

    public void setType(PackageType type) {
        this.type = type;
    }
}

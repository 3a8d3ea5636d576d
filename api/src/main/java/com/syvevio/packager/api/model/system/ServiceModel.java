/*
 * A service entry whose type is either set explicitly or inferred from its configuration.
 */
package com.syvevio.packager.api.model.system;

import com.syvevio.packager.api.ServiceType;

public class ServiceModel extends ServiceOrPackageModel {
    private ServiceType type;

    /**
     * An explicit type wins. Otherwise a single configuration gives singleton, a configurations
     * value gives factory, and neither gives simple. Because configuration is checked first,
     * having both set also gives singleton.
     */
    public ServiceType getTypeWithDefault() {
        if (type == null) {
            if (configuration != null) {
                return ServiceType.singleton;
            } else if (configurations != null) {
                return ServiceType.factory;
            } else {
                return ServiceType.simple;
            }
        } else {
            return type;
        }
    }

    public ServiceType getType() {
        return type;
    }

    public void setType(ServiceType type) {
        this.type = type;
    }
}

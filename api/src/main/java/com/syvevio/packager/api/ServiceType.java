package com.syvevio.packager.api;

/**
 * Same constant names as PackageType, but a separate enum; convert by name.
 */
public enum ServiceType {
    factory,

    singleton,

    /**
     * This service will only ever have one instance
     */
    simple,
}

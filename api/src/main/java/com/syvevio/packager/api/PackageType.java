package com.syvevio.packager.api;

/**
 * Constant names are lower case and are what name() and valueOf use.
 */
public enum PackageType {
    factory,

    singleton,

    /**
     * This package will only ever have one instance
     */
    simple,
}

package com.syvevio.packager.api.model.system;

/**
 * The supported repository types
 */
public enum RepositoryType {

    /**
     * Nimble
     */
    nimble,
    /**
     * Local File Repo
     */
    file,
    /**
     * OSGi Repo
     */
    r5,
    /**
     * Maven
     */
    maven
}

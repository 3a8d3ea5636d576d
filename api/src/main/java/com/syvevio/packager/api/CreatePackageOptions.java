/*
 * Read-only inputs for building a package: naming and description strings, the source directory, a
 * package type, target operating system and architecture lists, and an optional template package.
 */
package com.syvevio.packager.api;

import java.io.File;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface CreatePackageOptions {

    @Nonnull
    String getName();

    @Nonnull
    File getSourceDir();

    @Nonnull
    String getSymbolicName();

    @Nonnull
    String getVersion();

    @Nonnull
    String getDescription();

    @Nonnull
    PackageType getPackageType();

    @Nonnull
    List<String> getTargetOperatingSystems();

    @Nonnull
    List<String> getTargetArchitectures();

    /**
     * This is the only nullable getter, so callers must handle a missing template package.
     */
    @Nullable
    File getTemplatePackage();
}

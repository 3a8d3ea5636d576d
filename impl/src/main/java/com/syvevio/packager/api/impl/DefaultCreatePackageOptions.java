/*
 * Holds the settings that BundlePackager.create reads. The constructor stores its arguments as
 * given, with no checks or copies, and there are no setters. The @Nonnull getters therefore return
 * whatever was passed, null included, and the two lists are shared by reference, so later changes
 * by the caller show through. Only templatePackage is marked nullable. create treats a null or
 * empty OS or architecture list as "copy everything".
 */
package com.syvevio.packager.api.impl;

import com.syvevio.packager.api.CreatePackageOptions;
import com.syvevio.packager.api.PackageType;

import java.io.File;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DefaultCreatePackageOptions implements CreatePackageOptions {

	private String name;
	
	/**
	 * The source directory returned by getSourceDir; create requires it to exist and to be a
	 * directory.
	 */
	private File file;

	private String symbolicName;

	/**
	 * Used for both the Bundle-Version header and the version in Export-Package.
	 */
	private String bundleVersion;

	private String bundleDescription;

	private PackageType packageType;

	/**
	 * Names compared with directory names in the source tree; an "any" directory is copied
	 * regardless of this list.
	 */
	private List<String> targetOS;

	private List<String> targetArch;

	private File templatePackage;

	public DefaultCreatePackageOptions(String name, File file, String symbolicName, String bundleVersion, String bundleDescription, PackageType packageType,
			List<String> targetOS, List<String> targetArch, @Nullable File templatePackage) {
		this.name = name;
		this.file = file;
		this.symbolicName = symbolicName;
		this.bundleVersion = bundleVersion;
		this.bundleDescription = bundleDescription;
		this.packageType = packageType;
		this.targetOS = targetOS;
		this.targetArch = targetArch;
		this.templatePackage = templatePackage;
	}

	@Nonnull
	public String getName() {
		return name;
	}

	@Nonnull
	public File getSourceDir() {
		return file;
	}

	@Nonnull
	public String getSymbolicName() {
		return symbolicName;
	}

	@Nonnull
	public String getVersion() {
		return bundleVersion;
	}

	@Nonnull
	public String getDescription() {
		return bundleDescription;
	}

	@Nonnull
	public PackageType getPackageType() {
		return packageType;
	}

	@Nonnull
	public List<String> getTargetOperatingSystems() {
		return targetOS;
	}

	@Nonnull
	public List<String> getTargetArchitectures() {
		return targetArch;
	}

	@Override
	public File getTemplatePackage() {
		return templatePackage;
	}
	
}

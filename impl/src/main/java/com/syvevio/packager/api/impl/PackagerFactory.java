/*
 * Hands out a new BundlePackager on every call; no instance is shared.
 */
package com.syvevio.packager.api.impl;

import com.syvevio.packager.api.Packager;

import javax.annotation.Nonnull;

public class PackagerFactory {

	@Nonnull
	public static Packager newPackager() {
		return new BundlePackager();
	}
	
}

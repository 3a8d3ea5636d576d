package com.syvevio.packager.api.model.system;

/**
 * A system of a deployment: the packages and services deployed together.
 */
public class SystemModel extends PackageServiceContainer {
}

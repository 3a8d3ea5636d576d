/*
 * Kinds of item a RequiresModel may require, held in its type field.
 */
package com.syvevio.packager.api.model.system;

public enum RequiresType {
    service,
    packageService,
    library,
    system,
    feature
}

/*
 * Reach of a requirement, as held in RequiresModel's scope.
 */
package com.syvevio.packager.api.model.system;

public enum RequiresScope {
    library,
    local,
    global
}

/*
 * Reference whose lease is `Integer.MAX_VALUE` seconds, about 68 years ahead, so `hasExpired`
 * stays false in practice.
 */
package com.syvevio.packager.api.discovery;

import javax.annotation.Nonnull;

public class UnleasedApplicationServiceReference extends ApplicationServiceReference {

    public UnleasedApplicationServiceReference(@Nonnull final String uri) {
        super(uri, Integer.MAX_VALUE);
    }
}

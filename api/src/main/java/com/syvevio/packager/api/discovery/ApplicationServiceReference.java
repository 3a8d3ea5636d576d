/*
 * Leased pointer to a service, identified solely by its URI, with a TTL and an absolute expiry
 * time. The expiry is fixed from the current clock at construction or set directly. Equality, hash
 * and text all use the URI only.
 */
package com.syvevio.packager.api.discovery;

import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ApplicationServiceReference {
    @Nonnull private String uri;

    private int ttlInSeconds;

    @Nonnull private Date expires;

    /**
     * Leaves the URI and expiry null until their setters run, and `equals`, `hashCode` and
     * `hasExpired` dereference them.
     */
    public ApplicationServiceReference() {
        // no-op noarg constructor
    }

    public void setUri(@Nonnull String uri) {
        this.uri = uri;
    }

    /**
     * Does not move `expires`, so set it separately when the lease should change.
     */
    public void setTtlInSeconds(final int ttlInSeconds) {
        this.ttlInSeconds = ttlInSeconds;
    }

    public void setExpires(@Nonnull final Date expires) {
        this.expires = expires;
    }

    /**
     * The default lease is 180 seconds, so `expires` lands 180000 ms after construction.
     */
    public ApplicationServiceReference(@Nonnull final String uri) {
        this.uri = uri;
        this.ttlInSeconds = 180;
        this.expires = new Date(System.currentTimeMillis() + ttlInSeconds * 1000L);
    }
    public ApplicationServiceReference(@Nonnull final String uri, final int ttlInSeconds) {
        this.uri = uri;
        this.ttlInSeconds = ttlInSeconds;
        // Multiplying by 1000L works in long arithmetic, so large TTLs such as `Integer.MAX_VALUE`
        // do not overflow int.
        this.expires = new Date(System.currentTimeMillis() + ttlInSeconds * 1000L);
    }


    @Nonnull
    public String getUri() {
        return uri;
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ApplicationServiceReference that = (ApplicationServiceReference) o;

        // TTL and expiry are ignored, so two leases for the same URI are equal.
        if (!uri.equals(that.uri)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return this.uri.hashCode();
    }

    @Nonnull
    @Override
    public String toString() {
        return uri;
    }

    /**
     * Null-guarded on this side, unlike `equals`.
     */
    public boolean is(@Nonnull final String uri) {
        return this.uri != null && this.uri.equals(uri);
    }

    @Nonnull
    public Date getExpires() {
        return expires;
    }

    public int getTtlInSeconds() {
        return ttlInSeconds;
    }

    /**
     * True only once the current time is strictly past `expires`.
     */
    public boolean hasExpired() {
        return expires.before(new Date());
    }
}

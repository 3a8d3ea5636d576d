/*
 * Value type naming the scope a configuration or discovery service applies to. Equality and hash
 * depend only on the key string, and `DEFAULT` uses the key "global".
 */
package com.syvevio.packager.api;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Scope {

    public static final Scope DEFAULT = new Scope("global");

    private String scopeKey;

    public String getScopeKey() {
        return scopeKey;
    }

    /**
     * The key is stored as given and has no setter, so a `Scope` is fixed after construction.
     */
    public Scope(@Nonnull String scopeKey) {
        this.scopeKey = scopeKey;
    }

    @Nonnull
    @Override
    public String toString() {
        return scopeKey;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Scope that = (Scope) o;

        // The comparison tolerates a null key; the earlier `getClass` check keeps instances of
        // different classes unequal.
        if (scopeKey != null ? !scopeKey.equals(that.scopeKey) : that.scopeKey != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return scopeKey != null ? scopeKey.hashCode() : 0;
    }
}

/*
 * Announces that a service reference became available or unavailable, and converts to and from the
 * text "STATE:ttl:uri". Parsing splits only at the first two colons, so the URI may itself contain
 * colons. A parsed reference receives a fresh lease from the moment of parsing rather than the
 * sender's expiry.
 */
package com.syvevio.packager.api.discovery;

import javax.annotation.Nonnull;

public class DiscoveryMessage {

    private ApplicationServiceReference reference;

    private DiscoveryState state;

    public DiscoveryMessage() {
    }

    public void setState(DiscoveryState state) {
        this.state = state;
    }

    public ApplicationServiceReference getReference() {
        return reference;
    }

    public void setReference(ApplicationServiceReference reference) {
        this.reference = reference;
    }

    public static DiscoveryMessage deserialize(@Nonnull String serialized) {
        return new DiscoveryMessage(serialized);
    }

    public DiscoveryState getState() {
        return state;
    }

    public DiscoveryMessage(ApplicationServiceReference reference, DiscoveryState state) {
        this.reference = reference;
        this.state = state;
    }

    /**
     * For example, "AVAILABLE:60:foo" yields state `AVAILABLE`, TTL 60 and URI "foo".
     */
    private DiscoveryMessage(@Nonnull String serialized) {
        int colPos = serialized.indexOf(':');
        // A missing colon makes `indexOf` return -1 and `substring` throw, and an unknown state
        // name makes `valueOf` throw `IllegalArgumentException`.
        this.state = DiscoveryState.valueOf(serialized.substring(0, colPos));

        String ttlAndUrl = serialized.substring(colPos + 1);
        colPos = ttlAndUrl.indexOf(':');
        try {
            // A missing second colon also makes `substring` throw here, before any parsing.
            int ttlInSeconds = Integer.parseInt(ttlAndUrl.substring(0, colPos));
            this.reference = new ApplicationServiceReference(ttlAndUrl.substring(colPos + 1), ttlInSeconds);
        } catch (NumberFormatException nfe) {
            // Logs the whole input before rethrowing, so the caller still sees the
            // `NumberFormatException`.
            System.err.println("Invalid message was " + serialized);
            throw nfe;
        }
    }

    @Override
    @Nonnull
    public String toString() {
        // This is the serialized form as well, so changing it changes what deserialize must
        // accept.
        return this.state + ":" + reference.getTtlInSeconds() + ":" + reference.getUri();
    }

    public String serialize() {
        return toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DiscoveryMessage that = (DiscoveryMessage) o;

        // Compares the reference by URI only, so messages differing just in TTL are equal.
        if (!reference.equals(that.reference)) return false;
        if (state != that.state) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier combination of the reference and state hashes; both must be
        // non-null.
        int result = reference.hashCode();
        result = 31 * result + state.hashCode();
        return result;
    }
}

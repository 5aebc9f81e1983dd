/*
 * Immutable membership record: plan, start and expiry in epoch millis, source, last verification
 * time and an external reference. The constructor turns a null plan into FREE and null strings
 * into empty ones, so the getters for these never return null.
 */
package com.evdazo.app.domain;

public final class Membership {
    private final Plan plan;
    private final long startedAt;
    private final long expiresAt;
    private final String source;
    private final long lastVerifiedAt;
    private final String externalReference;

    public Membership(Plan plan, long startedAt, long expiresAt, String source, long lastVerifiedAt, String externalReference) {
        this.plan = plan == null ? Plan.FREE : plan;
        this.startedAt = startedAt;
        this.expiresAt = expiresAt;
        this.source = source == null ? "" : source;
        this.lastVerifiedAt = lastVerifiedAt;
        this.externalReference = externalReference == null ? "" : externalReference;
    }

    /**
     * Stands for no membership: FREE with expiry 0, which isActive reports as inactive whatever
     * the time.
     */
    public static Membership none() {
        return new Membership(Plan.FREE, 0L, 0L, "", 0L, "");
    }

    public boolean isActive(long nowMillis) {
        // Expiry is exclusive: when nowMillis equals expiresAt the membership is already inactive.
        // FREE is never active, whatever its expiry.
        return plan != Plan.FREE && nowMillis < expiresAt;
    }

    public boolean isDebug() {
        // Matches only the exact, case-sensitive source text DEBUG.
        return "DEBUG".equals(source);
    }

    public Plan getPlan() {
        return plan;
    }

    public long getStartedAt() {
        return startedAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public String getSource() {
        return source;
    }

    public long getLastVerifiedAt() {
        return lastVerifiedAt;
    }

    public String getExternalReference() {
        return externalReference;
    }
}

/*
 * Mutable scheduling record for one content item: next due day as a date string, interval in days,
 * repetition count, ease factor, remediation flag and last review time in epoch millis.
 * ReviewScheduler copies a state and writes the new values into the copy through the setters.
 */
package com.evdazo.app.domain;

public final class ReviewState {
    private final String contentId;
    private String dueDay;
    private int intervalDays;
    private int repetitions;
    /**
     * ReviewScheduler keeps this within 1.3 to 2.8, but the setter itself accepts any value.
     */
    private double easeFactor;
    /**
     * ReviewScheduler sets this for AGAIN and HARD and clears it for GOOD and EASY.
     */
    private boolean needsRemediation;
    private long lastReviewedAt;

    public ReviewState(String contentId, String dueDay, int intervalDays, int repetitions, double easeFactor, boolean needsRemediation, long lastReviewedAt) {
        this.contentId = contentId;
        this.dueDay = dueDay;
        this.intervalDays = intervalDays;
        this.repetitions = repetitions;
        this.easeFactor = easeFactor;
        this.needsRemediation = needsRemediation;
        this.lastReviewedAt = lastReviewedAt;
    }

    /**
     * Every field is a primitive or a String, so the copy can be changed without affecting the
     * original.
     */
    public ReviewState copy() {
        return new ReviewState(contentId, dueDay, intervalDays, repetitions, easeFactor, needsRemediation, lastReviewedAt);
    }

    public String getContentId() {
        return contentId;
    }

    public String getDueDay() {
        return dueDay;
    }

    public int getIntervalDays() {
        return intervalDays;
    }

    public int getRepetitions() {
        return repetitions;
    }

    public double getEaseFactor() {
        return easeFactor;
    }

    public boolean isNeedsRemediation() {
        return needsRemediation;
    }

    public long getLastReviewedAt() {
        return lastReviewedAt;
    }

    public void setDueDay(String dueDay) {
        this.dueDay = dueDay;
    }

    public void setIntervalDays(int intervalDays) {
        this.intervalDays = intervalDays;
    }

    public void setRepetitions(int repetitions) {
        this.repetitions = repetitions;
    }

    public void setEaseFactor(double easeFactor) {
        this.easeFactor = easeFactor;
    }

    public void setNeedsRemediation(boolean needsRemediation) {
        this.needsRemediation = needsRemediation;
    }

    public void setLastReviewedAt(long lastReviewedAt) {
        this.lastReviewedAt = lastReviewedAt;
    }
}

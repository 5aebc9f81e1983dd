/*
 * Outcome of a study action: a status, the daily quota remaining at that point, and whether the
 * action unlocked a new item.
 */
package com.evdazo.app.domain;

public final class StudyResult {
    public enum Status {
        COMPLETED,
        DAILY_QUOTA_REACHED,
        COURSE_LOCKED,
        TRAINING_LOCKED,
        CONTENT_NOT_FOUND
    }

    private final Status status;
    /**
     * Holds -1 on paid plans, following DailyQuota.remaining.
     */
    private final int remainingQuota;
    private final boolean newlyUnlocked;

    public StudyResult(Status status, int remainingQuota, boolean newlyUnlocked) {
        this.status = status;
        this.remainingQuota = remainingQuota;
        this.newlyUnlocked = newlyUnlocked;
    }

    public Status getStatus() {
        return status;
    }

    public int getRemainingQuota() {
        return remainingQuota;
    }

    public boolean isNewlyUnlocked() {
        return newlyUnlocked;
    }

    /**
     * Only COMPLETED counts; every lock, quota and not-found status is a failure.
     */
    public boolean isSuccess() {
        return status == Status.COMPLETED;
    }
}

/*
 * Maps a membership to its effective plan and a plan to the capabilities and courses it opens. It
 * holds no state, so StudyService keeps one instance and calls it for every check.
 */
package com.evdazo.app.domain;

public final class EntitlementService {
    public Plan effectivePlan(Membership membership, long nowMillis) {
        // A null, FREE or expired membership falls back to FREE, so a paid plan loses its
        // capabilities from expiresAt on.
        return membership != null && membership.isActive(nowMillis) ? membership.getPlan() : Plan.FREE;
    }

    public boolean hasCapability(Plan plan, Capability capability) {
        // Tiers: BASIC gets only UNLIMITED_DAILY, ADVANCED adds SPEECH_TRAINING, and PREMIUM gets
        // all four.
        switch (capability) {
            case UNLIMITED_DAILY:
                return plan != Plan.FREE;
            case SPEECH_TRAINING:
                return plan == Plan.ADVANCED || plan == Plan.PREMIUM;
            case ALL_COURSES:
            case PERSONAL_PLAN:
                return plan == Plan.PREMIUM;
            default:
                return false;
        }
    }

    public boolean canAccessCourse(Plan plan, Course.AccessLevel level) {
        return level == Course.AccessLevel.DAILY || hasCapability(plan, Capability.ALL_COURSES);
    }

    public int remainingQuota(Plan plan, int unlockedToday) {
        return DailyQuota.remaining(plan, unlockedToday);
    }
}

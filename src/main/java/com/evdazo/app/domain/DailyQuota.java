/*
 * Enforces the free plan's cap on items unlocked per day; paid plans have no cap.
 */
package com.evdazo.app.domain;

public final class DailyQuota {
    public static final int FREE_DAILY_LIMIT = 5;

    private DailyQuota() {
    }

    public static boolean canUnlock(Plan plan, int unlockedToday) {
        // For example, FREE with 4 unlocked today gives true and with 5 gives false; any other
        // plan always gives true.
        return plan != Plan.FREE || unlockedToday < FREE_DAILY_LIMIT;
    }

    // Returns -1 for paid plans, which have no daily limit.
    public static int remaining(Plan plan, int unlockedToday) {
        if (plan != Plan.FREE) {
            return -1;
        }
        // Clamped at zero, so 7 unlocks on FREE give 0 rather than -2.
        return Math.max(0, FREE_DAILY_LIMIT - unlockedToday);
    }
}

/*
 * Spaced-repetition scheduler: each grade updates the interval, the repetition count and the ease,
 * then sets the next due day. review works on a copy, so the state passed in is never modified.
 */
package com.evdazo.app.domain;

import java.time.LocalDate;

public final class ReviewScheduler {
    /**
     * After each review the ease is clamped to 1.3 to 2.8 and the interval to 0 to 365 days.
     */
    private static final double MIN_EASE = 1.3;
    private static final double MAX_EASE = 2.8;
    private static final int MAX_INTERVAL = 365;

    public ReviewState initial(String contentId, LocalDate learnedDay, long learnedAt) {
        // A new item is due on the day it is learned, with interval 0, no repetitions and ease
        // 2.5.
        return new ReviewState(contentId, learnedDay.toString(), 0, 0, 2.5, false, learnedAt);
    }

    public ReviewState review(ReviewState current, ReviewGrade grade, LocalDate day, long now) {
        ReviewState state = current.copy();
        int interval = current.getIntervalDays();
        int repetitions = current.getRepetitions();
        double ease = current.getEaseFactor();
        int nextInterval;
        boolean needsRemediation = false;

        switch (grade) {
            case AGAIN:
                // AGAIN resets progress, makes the item due again the same day and flags it for
                // remediation.
                nextInterval = 0;
                repetitions = 0;
                ease -= 0.20;
                needsRemediation = true;
                break;
            case HARD:
                // HARD grows the interval by 1.2, treating 0 as 1: interval 5 gives round(6.0) =
                // 6, and interval 0 gives round(1.2) = 1.
                nextInterval = Math.max(1, (int) Math.round(Math.max(1, interval) * 1.2));
                repetitions += 1;
                ease -= 0.15;
                needsRemediation = true;
                break;
            case GOOD:
                // GOOD uses fixed steps of 1 and then 3 days, then multiplies by ease: interval 3
                // with ease 2.5 gives round(7.5) = 8.
                if (repetitions == 0) {
                    nextInterval = 1;
                } else if (repetitions == 1) {
                    nextInterval = 3;
                } else {
                    nextInterval = Math.max(1, (int) Math.round(Math.max(1, interval) * ease));
                }
                repetitions += 1;
                break;
            case EASY:
            default:
                // EASY jumps to 4 days on a first review; later reviews use ease + 0.20 with a
                // floor of 4, so interval 8 with ease 2.5 gives round(21.6) = 22. EASY leaves the
                // ease itself unchanged.
                nextInterval = repetitions == 0 ? 4 : Math.max(4, (int) Math.round(Math.max(1, interval) * (ease + 0.20)));
                repetitions += 1;
                break;
        }

        state.setIntervalDays(Math.min(MAX_INTERVAL, Math.max(0, nextInterval)));
        // The interval above was computed from the ease before this clamp.
        state.setEaseFactor(Math.max(MIN_EASE, Math.min(MAX_EASE, ease)));
        state.setRepetitions(repetitions);
        state.setNeedsRemediation(needsRemediation);
        // The due day is stored in LocalDate.toString format, the same one that initial writes.
        state.setDueDay(day.plusDays(state.getIntervalDays()).toString());
        state.setLastReviewedAt(now);
        return state;
    }
}

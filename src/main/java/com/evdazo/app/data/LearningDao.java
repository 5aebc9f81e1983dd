/*
 * Records study events in SQLite and lists items that are due for review. Each of the three write
 * methods is synchronized on this instance and does its reads and writes in one transaction, so
 * the unlock count it checks matches the rows it writes. Every event updates the study_progress
 * counters, appends an attempt row and saves a review_state row built by ReviewScheduler.
 * First-time learning also adds one content_unlock row per item, subject to premium gating and the
 * daily quota. The read queries join review_state with active items in active courses and select
 * the same columns in the same order, because each row goes through ContentDao.fromCursor.
 */
package com.evdazo.app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evdazo.app.domain.ContentItem;
import com.evdazo.app.domain.Course;
import com.evdazo.app.domain.DailyQuota;
import com.evdazo.app.domain.Plan;
import com.evdazo.app.domain.ReviewGrade;
import com.evdazo.app.domain.ReviewScheduler;
import com.evdazo.app.domain.ReviewState;
import com.evdazo.app.domain.StudyResult;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public final class LearningDao {
    private final AppDatabase database;
    private final ReviewScheduler reviewScheduler;

    public LearningDao(AppDatabase database, ReviewScheduler reviewScheduler) {
        this.database = database;
        this.reviewScheduler = reviewScheduler;
    }

    /**
     * Already unlocked items skip both gates below and are simply studied again. New items are
     * checked for a premium lock before the quota, so a free plan meeting a PREMIUM item gets
     * COURSE_LOCKED even when its quota is used up.
     */
    public synchronized StudyResult completeLearning(ContentItem item, Plan plan, long now,
                                                     String day) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            int unlockedToday = countUnlockedToday(db, day);
            boolean alreadyUnlocked = isUnlocked(db, item.getId());
            if (!alreadyUnlocked && item.getAccessLevel() == Course.AccessLevel.PREMIUM
                    && plan != Plan.PREMIUM) {
                // Returning before setTransactionSuccessful makes endTransaction roll back, though
                // nothing has been written at this point.
                return new StudyResult(StudyResult.Status.COURSE_LOCKED,
                        DailyQuota.remaining(plan, unlockedToday), false);
            }
            if (!alreadyUnlocked && !DailyQuota.canUnlock(plan, unlockedToday)) {
                return new StudyResult(StudyResult.Status.DAILY_QUOTA_REACHED, 0, false);
            }

            if (!alreadyUnlocked) {
                ContentValues unlock = new ContentValues();
                unlock.put("content_id", item.getId());
                unlock.put("first_day", day);
                unlock.put("first_unlocked_at", now);
                // insertOrThrow raises on a failed insert, which leaves the transaction unmarked
                // so everything here rolls back.
                db.insertOrThrow("content_unlock", null, unlock);
            }

            // A null correctness flag only bumps study_count and last_studied_at.
            updateProgress(db, item.getId(), now, null);
            insertAttempt(db, item.getId(), "LEARN", "COMPLETED", null, now, day);
            ReviewState initialState = reviewScheduler.initial(item.getId(), LocalDate.parse(day), now);
            // Passing true keeps any existing review_state row, so learning an item again does not
            // reset its schedule.
            saveReviewState(db, initialState, true);

            // The count includes this unlock only when one was just written; with 2 unlocks today,
            // a new item reports remaining for 3, while a repeat reports it for 2.
            int nextUnlockedCount = alreadyUnlocked ? unlockedToday : unlockedToday + 1;
            StudyResult result = new StudyResult(StudyResult.Status.COMPLETED,
                    DailyQuota.remaining(plan, nextUnlockedCount), !alreadyUnlocked);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Maps score to a grade: 85 and above is GOOD, 60 to 84 is HARD and anything lower is AGAIN,
     * so 72 becomes HARD. The mode string is stored as the attempt's mode.
     */
    public synchronized void recordTraining(ContentItem item, int score, String mode, long now,
                                            String day) {
        ReviewGrade grade = score >= 85 ? ReviewGrade.GOOD
                : score >= 60 ? ReviewGrade.HARD : ReviewGrade.AGAIN;
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            ReviewState current = getReviewState(db, item.getId());
            // An item with no schedule gets the initial state and then has this grade applied to
            // it, so even its first graded event moves the schedule forward.
            if (current == null) {
                current = reviewScheduler.initial(item.getId(), LocalDate.parse(day), now);
            }
            ReviewState next = reviewScheduler.review(current, grade,
                    LocalDate.parse(day), now);
            // false selects REPLACE, so the new state overwrites the stored row.
            saveReviewState(db, next, false);
            // AGAIN counts as a wrong answer, and HARD and GOOD count as correct.
            updateProgress(db, item.getId(), now, grade != ReviewGrade.AGAIN);
            insertAttempt(db, item.getId(), mode, grade.name(), score, now, day);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Same flow as recordTraining but takes the grade directly and logs the attempt as REVIEW with
     * a null score.
     */
    public synchronized void recordReview(String contentId, ReviewGrade grade, long now,
                                          String day) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            ReviewState current = getReviewState(db, contentId);
            if (current == null) {
                current = reviewScheduler.initial(contentId, LocalDate.parse(day), now);
            }
            ReviewState next = reviewScheduler.review(current, grade,
                    LocalDate.parse(day), now);
            saveReviewState(db, next, false);
            updateProgress(db, contentId, now, grade != ReviewGrade.AGAIN);
            insertAttempt(db, contentId, "REVIEW", grade.name(), null, now, day);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public int countUnlockedToday(String day) {
        return countUnlockedToday(database.getReadableDatabase(), day);
    }

    /**
     * Takes the caller's database handle so completeLearning can count inside its own open
     * transaction.
     */
    private int countUnlockedToday(SQLiteDatabase db, String day) {
        return (int) DatabaseUtils.queryNumEntries(db, "content_unlock",
                "first_day = ?", new String[]{day});
    }

    /**
     * Counts review_state rows under the same due-or-remediation condition as getReviewItems, but
     * without joining content or courses, so the active flags play no part. The day is compared as
     * text, so the order of the days depends on the format of the strings.
     */
    public int countReviewItems(String day) {
        return (int) DatabaseUtils.queryNumEntries(database.getReadableDatabase(), "review_state",
                "due_day <= ? OR needs_remediation = 1", new String[]{day});
    }

    /**
     * needs_remediation DESC puts flagged rows (1) before the others (0), and within each group
     * the earliest due_day comes first.
     */
    public List<ContentItem> getReviewItems(String day) {
        return queryReviewItems("SELECT i.id, i.course_id, i.type, i.ru_text, i.ru_display, "
                        + "i.zh_text, i.transliteration, i.example_ru, i.example_zh, "
                        + "i.scenario_id, i.audio_asset, i.example_audio_asset, i.order_index, "
                        + "c.access_level FROM review_state r "
                        + "JOIN content_item i ON i.id = r.content_id "
                        + "JOIN course c ON c.id = i.course_id "
                        + "WHERE i.active = 1 AND c.active = 1 AND "
                        + "(r.due_day <= ? OR r.needs_remediation = 1) "
                        + "ORDER BY r.needs_remediation DESC, r.due_day ASC",
                new String[]{day});
    }

    /**
     * Unlike getReviewItems, this returns only rows whose due day has come, so a flagged item with
     * a later due_day is left out.
     */
    public List<ContentItem> getDueItems(String day) {
        return queryReviewItems("SELECT i.id, i.course_id, i.type, i.ru_text, i.ru_display, "
                        + "i.zh_text, i.transliteration, i.example_ru, i.example_zh, "
                        + "i.scenario_id, i.audio_asset, i.example_audio_asset, i.order_index, "
                        + "c.access_level FROM content_item i "
                        + "JOIN course c ON c.id = i.course_id "
                        + "JOIN review_state r ON r.content_id = i.id "
                        + "WHERE i.active = 1 AND c.active = 1 AND r.due_day <= ? "
                        + "ORDER BY r.due_day ASC",
                new String[]{day});
    }

    /**
     * Returns flagged items regardless of due day, with the most recently reviewed first; no
     * arguments are bound.
     */
    public List<ContentItem> getRemediationItems() {
        return queryReviewItems("SELECT i.id, i.course_id, i.type, i.ru_text, i.ru_display, "
                        + "i.zh_text, i.transliteration, i.example_ru, i.example_zh, "
                        + "i.scenario_id, i.audio_asset, i.example_audio_asset, i.order_index, "
                        + "c.access_level FROM content_item i "
                        + "JOIN course c ON c.id = i.course_id "
                        + "JOIN review_state r ON r.content_id = i.id "
                        + "WHERE i.active = 1 AND c.active = 1 AND r.needs_remediation = 1 "
                        + "ORDER BY r.last_reviewed_at DESC",
                null);
    }

    /**
     * Runs the query on the readable database and maps every row through ContentDao.fromCursor,
     * closing the cursor even if mapping throws.
     */
    private List<ContentItem> queryReviewItems(String sql, String[] args) {
        Cursor cursor = database.getReadableDatabase().rawQuery(sql, args);
        List<ContentItem> result = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                result.add(ContentDao.fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns null when the item has no row, and callers then build an initial state. The cursor
     * getters read by index, so they must follow the projection order.
     */
    private ReviewState getReviewState(SQLiteDatabase db, String contentId) {
        Cursor cursor = db.query("review_state", new String[]{"content_id", "due_day",
                        "interval_days", "repetitions", "ease_factor", "needs_remediation",
                        "last_reviewed_at"}, "content_id = ?",
                new String[]{contentId}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return new ReviewState(cursor.getString(0), cursor.getString(1),
                        cursor.getInt(2), cursor.getInt(3), cursor.getDouble(4),
                        cursor.getInt(5) == 1, cursor.getLong(6));
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * ignoreExisting chooses the conflict rule: IGNORE leaves a conflicting row untouched, while
     * REPLACE overwrites it with these values.
     */
    private static void saveReviewState(SQLiteDatabase db, ReviewState state,
                                        boolean ignoreExisting) {
        ContentValues values = new ContentValues();
        values.put("content_id", state.getContentId());
        values.put("due_day", state.getDueDay());
        values.put("interval_days", state.getIntervalDays());
        values.put("repetitions", state.getRepetitions());
        values.put("ease_factor", state.getEaseFactor());
        values.put("needs_remediation", state.isNeedsRemediation() ? 1 : 0);
        values.put("last_reviewed_at", state.getLastReviewedAt());
        int conflictAlgorithm = ignoreExisting ? SQLiteDatabase.CONFLICT_IGNORE
                : SQLiteDatabase.CONFLICT_REPLACE;
        db.insertWithOnConflict("review_state", null, values, conflictAlgorithm);
    }

    private static boolean isUnlocked(SQLiteDatabase db, String contentId) {
        return DatabaseUtils.queryNumEntries(db, "content_unlock", "content_id = ?",
                new String[]{contentId}) > 0;
    }

    /**
     * Reads the current counters, adjusts them and writes the whole row back with REPLACE, so it
     * relies on the caller's transaction and lock. For example, counts of 4, 3 and 1 with correct
     * false become 5, 3 and 2; an item with no row starts from zeros.
     */
    private static void updateProgress(SQLiteDatabase db, String contentId, long now,
                                        Boolean correct) {
        int count = 0;
        int correctCount = 0;
        int wrongCount = 0;
        Cursor cursor = db.query("study_progress", new String[]{"study_count", "correct_count",
                "wrong_count"}, "content_id = ?", new String[]{contentId}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
                correctCount = cursor.getInt(1);
                wrongCount = cursor.getInt(2);
            }
        } finally {
            cursor.close();
        }

        if (correct != null) {
            if (correct) {
                correctCount += 1;
            } else {
                wrongCount += 1;
            }
        }

        ContentValues values = new ContentValues();
        values.put("content_id", contentId);
        values.put("last_studied_at", now);
        values.put("study_count", count + 1);
        values.put("correct_count", correctCount);
        values.put("wrong_count", wrongCount);
        db.insertWithOnConflict("study_progress", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * A null score is written as SQL NULL rather than 0, which tells learning and review attempts
     * apart from scored training.
     */
    private static void insertAttempt(SQLiteDatabase db, String contentId, String mode,
                                      String result, Integer score, long now, String day) {
        ContentValues values = new ContentValues();
        values.put("content_id", contentId);
        values.put("mode", mode);
        values.put("result", result);
        if (score == null) {
            values.putNull("score");
        } else {
            values.put("score", score);
        }
        values.put("created_at", now);
        values.put("local_day", day);
        db.insertOrThrow("attempt", null, values);
    }
}

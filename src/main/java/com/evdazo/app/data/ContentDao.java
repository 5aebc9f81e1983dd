/*
 * Reads course content through the helper's readable database and maps rows into Course,
 * ContentItem and ScenarioExercise objects. Content queries start from CONTENT_SELECT, whose
 * column order fromCursor reads by position, and append their own WHERE and ORDER BY clauses.
 * Every listing drops inactive items and courses. For plans other than PREMIUM, access is narrowed
 * to DAILY courses, or to items that already have a content_unlock row. getNextContent and
 * getNextAfter choose an item from these lists.
 */
package com.evdazo.app.data;

import android.database.Cursor;

import com.evdazo.app.domain.ContentItem;
import com.evdazo.app.domain.Course;
import com.evdazo.app.domain.Plan;
import com.evdazo.app.domain.ScenarioExercise;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class ContentDao {
    /**
     * fromCursor reads columns 0 to 13 by position, so any change here must be mirrored there. The
     * trailing space lets callers append a JOIN or WHERE directly.
     */
    static final String CONTENT_SELECT = "SELECT i.id, i.course_id, i.type, i.ru_text, " +
            "i.ru_display, i.zh_text, i.transliteration, i.example_ru, i.example_zh, " +
            "i.scenario_id, i.audio_asset, i.example_audio_asset, i.order_index, c.access_level " +
            "FROM content_item i JOIN course c ON c.id = i.course_id ";
    private final AppDatabase database;

    public ContentDao(AppDatabase database) {
        this.database = database;
    }

    public List<Course> getCourses() {
        Cursor cursor = database.getReadableDatabase().query("course",
                new String[]{"id", "title_zh", "access_level", "order_index"},
                "active = 1", null, null, null, "order_index ASC");
        List<Course> result = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                // valueOf throws IllegalArgumentException if the stored access_level is not an
                // enum constant name.
                result.add(new Course(cursor.getString(0), cursor.getString(1),
                        Course.AccessLevel.valueOf(cursor.getString(2)), cursor.getInt(3)));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public ContentItem getContentItem(String id) {
        Cursor cursor = database.getReadableDatabase().rawQuery(CONTENT_SELECT +
                "WHERE i.id = ? AND i.active = 1 AND c.active = 1", new String[]{id});
        try {
            // Returns null when the id is absent or either the item or its course is inactive.
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    public List<ContentItem> getCourseItems(String courseId) {
        return queryContent(CONTENT_SELECT + "WHERE i.course_id = ? AND i.active = 1 " +
                "AND c.active = 1 ORDER BY i.order_index ASC", new String[]{courseId});
    }

    public List<ContentItem> getAccessibleItems(Plan plan) {
        // For plans other than PREMIUM, an item is visible if its course is DAILY or it has an
        // unlock row. For example, a non-DAILY item unlocked earlier stays listed. Rows are
        // ordered by course, then item order.
        String access = plan == Plan.PREMIUM ? "" :
                "AND (c.access_level = 'DAILY' OR EXISTS (SELECT 1 FROM content_unlock u " +
                        "WHERE u.content_id = i.id)) ";
        return queryContent(CONTENT_SELECT + "WHERE i.active = 1 AND c.active = 1 " + access +
                "ORDER BY c.order_index ASC, i.order_index ASC", null);
    }

    public List<ContentItem> getNewItems(Plan plan) {
        String access = plan == Plan.PREMIUM ? "" : "AND c.access_level = 'DAILY' ";
        // The LEFT JOIN plus u.content_id IS NULL keeps only items with no unlock row yet.
        return queryContent(CONTENT_SELECT + "LEFT JOIN content_unlock u ON u.content_id = i.id " +
                "WHERE i.active = 1 AND c.active = 1 AND u.content_id IS NULL " + access +
                "ORDER BY c.order_index ASC, i.order_index ASC", null);
    }

    public List<ContentItem> getUnlockedItems(Plan plan) {
        // Oldest unlock first, by first_unlocked_at.
        return queryContent(CONTENT_SELECT + "JOIN content_unlock u ON u.content_id = i.id " +
                "WHERE i.active = 1 AND c.active = 1 " +
                "ORDER BY u.first_unlocked_at ASC", null);
    }

    /**
     * Prefers the first item never unlocked. Once none remain, it falls back to the first
     * accessible item, or null if there is none.
     */
    public ContentItem getNextContent(Plan plan) {
        List<ContentItem> newItems = getNewItems(plan);
        if (!newItems.isEmpty()) {
            return newItems.get(0);
        }
        List<ContentItem> accessible = getAccessibleItems(plan);
        return accessible.isEmpty() ? null : accessible.get(0);
    }

    /**
     * Wraps around: with 3 items and the current one at index 2, (2 + 1) % 3 = 0 returns the
     * first. An id not in the list restarts at the first item, and an empty list gives null.
     */
    public ContentItem getNextAfter(String currentId, Plan plan) {
        List<ContentItem> items = getAccessibleItems(plan);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId().equals(currentId)) {
                return items.get((i + 1) % items.size());
            }
        }
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * Checks only that an unlock row exists, not whether the item or course is active.
     */
    public boolean isUnlocked(String contentId) {
        Cursor cursor = database.getReadableDatabase().query("content_unlock",
                new String[]{"content_id"}, "content_id = ?", new String[]{contentId},
                null, null, null);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public List<ScenarioExercise> getScenarios(Plan plan) {
        String access = plan == Plan.PREMIUM ? "" : "AND c.access_level = 'DAILY' ";
        // Access follows the answer item's course: here an unlock row does not grant access,
        // unlike getAccessibleItems.
        Cursor cursor = database.getReadableDatabase().rawQuery(
                "SELECT s.id, s.prompt_zh, s.prompt_ru, s.answer_content_id, " +
                        "s.choice_ids_json FROM scenario_exercise s " +
                        "JOIN content_item i ON i.id = s.answer_content_id " +
                        "JOIN course c ON c.id = i.course_id " +
                        "WHERE i.active = 1 AND c.active = 1 " + access + "ORDER BY s.id ASC", null);
        List<ScenarioExercise> result = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                // choice_ids_json must be a JSON array of strings. One malformed row makes the
                // whole call throw IllegalStateException, and finally still closes the cursor.
                JSONArray json = new JSONArray(cursor.getString(4));
                List<String> choices = new ArrayList<>();
                for (int i = 0; i < json.length(); i++) {
                    choices.add(json.getString(i));
                }
                result.add(new ScenarioExercise(cursor.getString(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3), choices));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Invalid scenario choices", e);
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * args may be null when the SQL has no placeholders.
     */
    private List<ContentItem> queryContent(String sql, String[] args) {
        Cursor cursor = database.getReadableDatabase().rawQuery(sql, args);
        List<ContentItem> result = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                result.add(fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Package-private and static, so it works with any cursor whose columns follow
     * CONTENT_SELECT's order.
     */
    static ContentItem fromCursor(Cursor cursor) {
        return new ContentItem(cursor.getString(0), cursor.getString(1),
                ContentItem.Type.valueOf(cursor.getString(2)), cursor.getString(3),
                cursor.getString(4), cursor.getString(5), cursor.getString(6),
                cursor.getString(7), cursor.getString(8), cursor.getString(9),
                cursor.getString(10), cursor.getString(11), cursor.getInt(12),
                Course.AccessLevel.valueOf(cursor.getString(13)));
    }
}

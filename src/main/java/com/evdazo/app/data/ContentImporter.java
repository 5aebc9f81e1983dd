/*
 * Loads the bundled JSON content asset and syncs its courses, items and scenarios into the
 * database, skipping all work when catalog_meta already holds the same content_version as the
 * JSON's version field. Courses and items are first all marked inactive, then each listed one is
 * upserted with active set to 1, so rows missing from the JSON stay in their tables but end up
 * inactive. Scenarios are instead deleted and rewritten. The three imports and the version write
 * share one transaction, so an error in any section rolls everything back and leaves the old
 * version recorded.
 */
package com.evdazo.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContentImporter {
    /**
     * Path inside the app's assets, opened through the Context's AssetManager in readAsset.
     */
    private static final String ASSET = "content/daily_v1.json";

    private ContentImporter() {
    }

    /**
     * Throws IllegalStateException when the asset cannot be read or parsed, or when a required
     * field is missing or has the wrong type; in the second case nothing is committed.
     */
    public static void importContent(Context context, AppDatabase database) {
        final JSONObject root;
        try {
            root = new JSONObject(readAsset(context));
        } catch (IOException | JSONException exception) {
            throw new IllegalStateException("Unable to read built-in Russian content", exception);
        }

        SQLiteDatabase db = database.getWritableDatabase();
        // The version is kept as text because catalog_meta stores it that way and it is compared
        // with equals; a JSON without "version" counts as 1.
        String version = String.valueOf(root.optInt("version", 1));
        Cursor cursor = db.query("catalog_meta", new String[]{"value"}, "key = ?",
                new String[]{"content_version"}, null, null, null);
        try {
            // No stored row makes moveToFirst false, so a first run always imports; for example
            // stored "2" against JSON version 2 returns early, while stored "1" imports.
            if (cursor.moveToFirst() && version.equals(cursor.getString(0))) {
                return;
            }
        } finally {
            cursor.close();
        }

        db.beginTransaction();
        try {
            importCourses(db, root.getJSONArray("courses"));
            importItems(db, root.getJSONArray("items"));
            importScenarios(db, root.getJSONArray("scenarios"));

            ContentValues meta = new ContentValues();
            meta.put("key", "content_version");
            meta.put("value", version);
            // The key already exists after any earlier import, so REPLACE overwrites it rather
            // than failing on the conflict.
            db.insertWithOnConflict("catalog_meta", null, meta, SQLiteDatabase.CONFLICT_REPLACE);
            // Reached only when all three sections succeed; any exception skips this, and
            // endTransaction then rolls back every change made above.
            db.setTransactionSuccessful();
        } catch (JSONException exception) {
            throw new IllegalStateException("Invalid built-in Russian content", exception);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deactivating every course before the loop is what retires courses dropped from the JSON; a
     * listed course is turned back on by its upsert.
     */
    private static void importCourses(SQLiteDatabase db, JSONArray courses) throws JSONException {
        ContentValues inactiveCourses = new ContentValues();
        inactiveCourses.put("active", 0);
        db.update("course", inactiveCourses, null, null);

        for (int index = 0; index < courses.length(); index++) {
            JSONObject course = courses.getJSONObject(index);
            ContentValues values = new ContentValues();
            values.put("id", course.getString("id"));
            values.put("title_zh", course.getString("titleZh"));
            values.put("access_level", course.getString("accessLevel"));
            values.put("order_index", course.getInt("orderIndex"));
            values.put("active", 1);
            upsert(db, "course", "id", values);
        }
    }

    private static void importItems(SQLiteDatabase db, JSONArray items) throws JSONException {
        ContentValues inactiveItems = new ContentValues();
        inactiveItems.put("active", 0);
        db.update("content_item", inactiveItems, null, null);

        // Tracks ids seen in this file, so an id repeated in the JSON, such as two entries with id
        // "a1", fails the second add and aborts the whole import instead of letting the later
        // entry overwrite the earlier one.
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            String id = item.getString("id");
            if (!ids.add(id)) {
                throw new JSONException("Duplicate content id: " + id);
            }

            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("course_id", item.getString("courseId"));
            values.put("type", item.getString("type"));
            values.put("ru_text", item.getString("ruText"));
            values.put("ru_display", item.getString("ruDisplay"));
            values.put("zh_text", item.getString("zhText"));
            // optString yields an empty string for an absent key, so these optional columns hold
            // "" rather than NULL.
            values.put("transliteration", item.optString("transliteration"));
            values.put("example_ru", item.getString("exampleRu"));
            values.put("example_zh", item.getString("exampleZh"));
            values.put("scenario_id", item.optString("scenarioId"));
            values.put("audio_asset", item.optString("audioAsset"));
            values.put("example_audio_asset", item.optString("exampleAudioAsset"));
            values.put("order_index", item.getInt("orderIndex"));
            values.put("active", 1);
            upsert(db, "content_item", "id", values);
        }
    }

    private static void importScenarios(SQLiteDatabase db, JSONArray scenarios) throws JSONException {
        // Scenarios are replaced wholesale, so any scenario absent from the JSON is removed rather
        // than deactivated.
        db.delete("scenario_exercise", null, null);
        for (int index = 0; index < scenarios.length(); index++) {
            JSONObject scenario = scenarios.getJSONObject(index);
            JSONArray choices = scenario.getJSONArray("choiceIds");
            String answer = scenario.getString("answerContentId");
            // Counts how often the answer id appears among the choices; for choices ["a","b","a"]
            // with answer "a" the count is 2, and an answer not listed gives 0, and both are
            // rejected.
            int answerCount = 0;
            for (int choice = 0; choice < choices.length(); choice++) {
                if (answer.equals(choices.getString(choice))) {
                    answerCount += 1;
                }
            }
            if (answerCount != 1) {
                throw new JSONException("Scenario must contain its answer exactly once: "
                        + scenario.getString("id"));
            }

            ContentValues values = new ContentValues();
            values.put("id", scenario.getString("id"));
            values.put("prompt_zh", scenario.getString("promptZh"));
            values.put("prompt_ru", scenario.getString("promptRu"));
            values.put("answer_content_id", answer);
            // The choice list is stored as its JSON array text in a single column.
            values.put("choice_ids_json", choices.toString());
            upsert(db, "scenario_exercise", "id", values);
        }
    }

    /**
     * Inserting with IGNORE first creates the row only if its id is new, and the update then
     * writes every column, so an existing row is refreshed in place rather than deleted and
     * reinserted as CONFLICT_REPLACE would.
     */
    private static void upsert(SQLiteDatabase db, String table, String idColumn,
                               ContentValues values) {
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        String id = values.getAsString(idColumn);
        db.update(table, values, idColumn + " = ?", new String[]{id});
    }

    /**
     * Decodes the asset as UTF-8 and rejoins its lines with '\n', returning the whole text for
     * JSONObject to parse.
     */
    private static String readAsset(Context context) throws IOException {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(ASSET), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
        }
        return builder.toString();
    }
}

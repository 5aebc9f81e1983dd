/*
 * Defines the SQLite schema: courses and their content items, scenario exercises, per-item
 * learning records (unlocks, study progress, review scheduling, attempts), a single-row membership
 * table and a key/value table. SQLiteOpenHelper calls onConfigure on each open, onCreate for a new
 * file, and onUpgrade when the stored version is below DATABASE_VERSION. Most tables point at
 * content_item or course by text id, and these references are enforced because foreign keys are
 * switched on during configuration.
 */
package com.evdazo.app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class AppDatabase extends SQLiteOpenHelper {
    /**
     * Raising this runs onUpgrade on existing installs, while new installs only run onCreate, so
     * onCreate must always build the newest schema.
     */
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "russian_daily.db";

    public AppDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // SQLite turns foreign keys off for each connection by default, so they are enabled on
        // every open; without this, rows pointing at missing ids would be accepted.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE course (" +
                "id TEXT PRIMARY KEY, title_zh TEXT NOT NULL, access_level TEXT NOT NULL, " +
                "order_index INTEGER NOT NULL, active INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE content_item (" +
                "id TEXT PRIMARY KEY, course_id TEXT NOT NULL, type TEXT NOT NULL, " +
                "ru_text TEXT NOT NULL, ru_display TEXT NOT NULL, zh_text TEXT NOT NULL, " +
                "transliteration TEXT NOT NULL DEFAULT '', example_ru TEXT NOT NULL, " +
                "example_zh TEXT NOT NULL, scenario_id TEXT NOT NULL DEFAULT '', " +
                "audio_asset TEXT NOT NULL DEFAULT '', example_audio_asset TEXT NOT NULL DEFAULT '', " +
                "order_index INTEGER NOT NULL, active INTEGER NOT NULL DEFAULT 1, " +
                "FOREIGN KEY(course_id) REFERENCES course(id))");
        db.execSQL("CREATE TABLE scenario_exercise (" +
                "id TEXT PRIMARY KEY, prompt_zh TEXT NOT NULL, prompt_ru TEXT NOT NULL, " +
                "answer_content_id TEXT NOT NULL, choice_ids_json TEXT NOT NULL, " +
                "FOREIGN KEY(answer_content_id) REFERENCES content_item(id))");
        db.execSQL("CREATE TABLE content_unlock (" +
                "content_id TEXT PRIMARY KEY, first_day TEXT NOT NULL, " +
                "first_unlocked_at INTEGER NOT NULL, FOREIGN KEY(content_id) REFERENCES content_item(id))");
        // Lets queries filter unlocks by first_day without scanning the table.
        db.execSQL("CREATE INDEX index_unlock_day ON content_unlock(first_day)");
        db.execSQL("CREATE TABLE study_progress (" +
                "content_id TEXT PRIMARY KEY, last_studied_at INTEGER NOT NULL, " +
                "study_count INTEGER NOT NULL DEFAULT 0, correct_count INTEGER NOT NULL DEFAULT 0, " +
                "wrong_count INTEGER NOT NULL DEFAULT 0, FOREIGN KEY(content_id) REFERENCES content_item(id))");
        db.execSQL("CREATE TABLE review_state (" +
                "content_id TEXT PRIMARY KEY, due_day TEXT NOT NULL, interval_days INTEGER NOT NULL, " +
                "repetitions INTEGER NOT NULL, ease_factor REAL NOT NULL, " +
                "needs_remediation INTEGER NOT NULL DEFAULT 0, last_reviewed_at INTEGER NOT NULL, " +
                "FOREIGN KEY(content_id) REFERENCES content_item(id))");
        // Composite index keyed by due_day first, then needs_remediation, so it also serves
        // filters on due_day alone.
        db.execSQL("CREATE INDEX index_review_due ON review_state(due_day, needs_remediation)");
        db.execSQL("CREATE TABLE attempt (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, content_id TEXT NOT NULL, mode TEXT NOT NULL, " +
                "result TEXT NOT NULL, score INTEGER, created_at INTEGER NOT NULL, " +
                "local_day TEXT NOT NULL, FOREIGN KEY(content_id) REFERENCES content_item(id))");
        db.execSQL("CREATE INDEX index_attempt_day ON attempt(local_day)");
        // CHECK(id = 1) allows at most one row, so membership is a single current record.
        db.execSQL("CREATE TABLE membership (" +
                "id INTEGER PRIMARY KEY CHECK(id = 1), plan TEXT NOT NULL, " +
                "started_at INTEGER NOT NULL, expires_at INTEGER NOT NULL, " +
                "source TEXT NOT NULL, last_verified_at INTEGER NOT NULL, " +
                "external_ref TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE TABLE catalog_meta (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 files lack this column. SQLite needs a non-null default to add a NOT NULL
        // column, and '' fills existing rows. Each later version needs its own oldVersion check so
        // that a jump across several versions runs every step.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE content_item ADD COLUMN example_audio_asset TEXT NOT NULL DEFAULT ''");
        }
    }
}

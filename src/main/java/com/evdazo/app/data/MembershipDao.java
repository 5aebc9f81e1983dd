/*
 * Keeps the one membership record in row id = 1 of the membership table. getMembership maps that
 * row to a Membership, or returns Membership.none() when the row is missing. save overwrites the
 * whole row, and expireNow rewrites it with the expiry and last verification set to the given
 * time.
 */
package com.evdazo.app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evdazo.app.domain.Membership;
import com.evdazo.app.domain.Plan;

public final class MembershipDao {
    private final AppDatabase database;

    public MembershipDao(AppDatabase database) {
        this.database = database;
    }

    public Membership getMembership() {
        Cursor cursor = database.getReadableDatabase().query("membership",
                new String[]{"plan", "started_at", "expires_at", "source",
                        "last_verified_at", "external_ref"},
                "id = 1", null, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return Membership.none();
            }
            // The cursor getters read by index, so they must follow the order of the projection
            // above.
            return new Membership(Plan.fromName(cursor.getString(0)), cursor.getLong(1),
                    cursor.getLong(2), cursor.getString(3), cursor.getLong(4),
                    cursor.getString(5));
        } finally {
            cursor.close();
        }
    }

    /**
     * Always writes id 1, so REPLACE turns every save into an overwrite of the single row.
     */
    public synchronized void save(Membership membership) {
        ContentValues values = new ContentValues();
        values.put("id", 1);
        values.put("plan", membership.getPlan().name());
        values.put("started_at", membership.getStartedAt());
        values.put("expires_at", membership.getExpiresAt());
        values.put("source", membership.getSource());
        values.put("last_verified_at", membership.getLastVerifiedAt());
        values.put("external_ref", membership.getExternalReference());
        database.getWritableDatabase().insertWithOnConflict("membership", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * A FREE membership is left unchanged. Any other plan keeps its plan, start, source and
     * reference, and gets now as both expiry and last verification. Being synchronized with save
     * stops another save on this instance from slipping between the read and the write.
     */
    public synchronized void expireNow(long now) {
        Membership current = getMembership();
        if (current.getPlan() == Plan.FREE) {
            return;
        }
        save(new Membership(current.getPlan(), current.getStartedAt(), now,
                current.getSource(), now, current.getExternalReference()));
    }
}

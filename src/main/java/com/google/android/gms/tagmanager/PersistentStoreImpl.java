/*
 * Persists DataLayer entries across restarts: save() writes every entry of one call with a shared
 * absolute expiry time, and load() first purges expired rows, then hands the rest to a callback.
 * Both work on one database opened through a SQLiteOpenHelper, with one table keyed by entry key,
 * so saving a key again overwrites its row. Values pass through Java object streams, so a loaded
 * value is a new object rebuilt from bytes, not the instance that was saved.
 */
package com.google.android.gms.tagmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps data layer entries in an SQLite table until their expiry time; values are stored as
 * serialized Java objects.
 */
class PersistentStoreImpl implements DataLayer.PersistentStore {
    private static final String DATABASE_NAME = "datalayer.db";
    private static final String TABLE = "datalayer";
    private final SQLiteOpenHelper dbHelper;

    PersistentStoreImpl(Context context) {
        this.dbHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The primary key on key is what lets save() replace an existing row; expires
                // holds epoch milliseconds, not a duration.
                db.execSQL("CREATE TABLE " + TABLE + " (key TEXT PRIMARY KEY, value BLOB, expires INTEGER NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    @Override
    public void load(LoadCallback loadCallback) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        // Purging before the query means load never returns an expired row; a row whose expiry
        // equals the current millisecond counts as expired.
        db.delete(TABLE, "expires <= ?", new String[]{Long.toString(System.currentTimeMillis())});
        List<DataLayer.Entry> entries = new ArrayList<>();
        Cursor cursor = db.query(TABLE, new String[]{"key", "value"}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // A blob that cannot be deserialized still yields an entry, with a null value,
                // instead of being skipped.
                entries.add(new DataLayer.Entry(cursor.getString(0), deserialize(cursor.getBlob(1))));
            }
        } finally {
            cursor.close();
        }
        // The callback runs on the caller's thread after the cursor is closed, so the caller has
        // the entries as soon as load returns.
        loadCallback.onLoaded(entries);
    }

    @Override
    public void save(List<DataLayer.Entry> entries, long lifetime) {
        // Example: lifetime 60000 saved at time T stores T + 60000 for each entry of this call.
        long expires = System.currentTimeMillis() + lifetime;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        // One transaction per call: if any value fails to serialize, setTransactionSuccessful is
        // skipped and endTransaction rolls back the whole batch, and the IOException is only
        // logged, not thrown.
        db.beginTransaction();
        try {
            for (DataLayer.Entry entry : entries) {
                ContentValues values = new ContentValues();
                values.put("key", entry.key);
                values.put("value", serialize(entry.value));
                values.put("expires", expires);
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } catch (IOException e) {
            Logger.w("Unable to save data layer entries: " + e);
        } finally {
            db.endTransaction();
        }
    }

    private static byte[] serialize(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(value);
        // Closing flushes the object stream's buffered bytes into the array before it is read.
        out.close();
        return bytes.toByteArray();
    }

    private static Object deserialize(byte[] data) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            Logger.w("Unable to read data layer value: " + e);
            return null;
        }
    }
}

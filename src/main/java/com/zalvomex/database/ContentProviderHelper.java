/*
 * Keeps a single SQLite table of users in users.db at schema version 1. DBHelper creates the table
 * on first open. Each write method opens a writable handle, changes one row keyed by userId and
 * then closes the helper, so no connection stays open between calls.
 */
package com.zalvomex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's users with their language, launcher access and logged-in state.
 */
public class ContentProviderHelper {

    public static class DBHelper extends SQLiteOpenHelper {

        private static final String TABLE_USERS = "users";

        public DBHelper(Context context) {
            super(context, "users.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // userId is the primary key, so insertUser's CONFLICT_REPLACE replaces an existing row
            // instead of adding a second one; the booleans are stored in the INTEGER columns.
            db.execSQL("CREATE TABLE " + TABLE_USERS + " (userId TEXT PRIMARY KEY, username TEXT, languageCode TEXT, "
                    + "hasLauncherAccess INTEGER, logged INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /**
         * Inserts or replaces the user's row, marked as logged in.
         */
        public void insertUser(String userId, String username, String languageCode, boolean hasLauncherAccess) {
            ContentValues values = new ContentValues();
            values.put("userId", userId);
            values.put("username", username);
            values.put("languageCode", languageCode);
            values.put("hasLauncherAccess", hasLauncherAccess);
            values.put("logged", true);
            getWritableDatabase().insertWithOnConflict(TABLE_USERS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            close();
        }

        public void updateUser(String userId, boolean logged) {
            ContentValues values = new ContentValues();
            values.put("logged", logged);
            // Only the logged column changes; if no row has this userId, the update matches
            // nothing and no row is created.
            getWritableDatabase().update(TABLE_USERS, values, "userId=?", new String[]{userId});
            close();
        }
    }
}

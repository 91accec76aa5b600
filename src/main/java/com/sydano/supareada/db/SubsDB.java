/*
 * Defines the subs table, keyed by feed URL, with a title and a stored unread count that DBHelper
 * keeps in step with the posts table.
 */
package com.sydano.supareada.db;

import android.database.sqlite.SQLiteDatabase;

public class SubsDB {

    public static final String DB_TABLE_NAME = "subs";

    public static final String KEY_URL = "_id";
    public static final String KEY_TITLE = "title";
    /**
     * Cached count, rewritten by DBHelper after each read-state change.
     */
    public static final String KEY_UNREAD = "unreadCount";

    public static final String DB_TABLE_CREATE =
            "CREATE TABLE " + DB_TABLE_NAME + " (" +
                    KEY_URL + " TEXT PRIMARY KEY NOT NULL, " +
                    KEY_TITLE + " TEXT NOT NULL, " +
                    KEY_UNREAD + " INTEGER" +
                    ")";

    public static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + DB_TABLE_NAME;

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(DB_TABLE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        int DB_VERSION_V3 = 3;

        // The table is kept only when upgrading from version 3 to 4.
        if ((newVersion != 4) || (oldVersion != DB_VERSION_V3)) {
            // Every other pair of versions, such as 2 to 4, drops the table and recreates it
            // empty.
            db.execSQL(SQL_DROP_TABLE);
            onCreate(db);
        }
    }
}

/*
 * Defines the posts table: its name, column names and the SQL to create and drop it, with static
 * hooks that DBHelper calls on database creation and upgrade.
 */
package com.sydano.supareada.db;

import android.database.sqlite.SQLiteDatabase;

public class PostsDB {

    public static final String DB_TABLE_NAME = "posts";

    public static final String KEY_ID = "_id";
    public static final String KEY_URL = "url";
    public static final String KEY_FEED = "feed";
    public static final String KEY_POST_TITLE = "title";
    public static final String KEY_POST_EXCERPT = "excerpt";
    public static final String KEY_POST_CONTENT = "content";
    public static final String KEY_POST_FEATURE_IMAGE_URL = "image";
    public static final String KEY_POST_TIMESTAMP = "timestamp";
    /**
     * DBHelper's mark methods write 0 or 1 here, and its unread queries select rows with read !=
     * 1.
     */
    public static final String KEY_POST_READ = "read";

    /**
     * _id is the text primary key, and feed refers to the subs table's _id column, which holds the
     * feed URL.
     */
    public static final String DB_TABLE_CREATE =
            "CREATE TABLE " + DB_TABLE_NAME + " (" +
                    KEY_ID + " TEXT PRIMARY KEY NOT NULL, " +
                    KEY_URL + " TEXT KEY NOT NULL, " +
                    KEY_FEED + " TEXT NOT NULL, " +
                    KEY_POST_TITLE + " TEXT NOT NULL, " +
                    KEY_POST_EXCERPT + " TEXT, " +
                    KEY_POST_CONTENT + " TEXT, " +
                    KEY_POST_FEATURE_IMAGE_URL + " TEXT, " +
                    KEY_POST_TIMESTAMP + " INTEGER, " +
                    KEY_POST_READ + " INTEGER, " +
                    "FOREIGN KEY(" + KEY_FEED + ") REFERENCES " + SubsDB.DB_TABLE_NAME + "(" +
                    SubsDB.KEY_URL + ")" +
                    ")";

    public static final String DB_TABLE_DROP =
            "DROP TABLE IF EXISTS " + DB_TABLE_NAME;

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(DB_TABLE_CREATE);
    }

    /**
     * Ignores both versions: every upgrade drops the posts table and recreates it empty.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(DB_TABLE_DROP);
        onCreate(db);
    }
}

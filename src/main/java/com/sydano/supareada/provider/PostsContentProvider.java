package com.sydano.supareada.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.sydano.supareada.db.PostsDB;

/**
 * The posts table. A post that is already stored keeps its row when it is inserted again, so a
 * refresh does not make read posts unread.
 */
public class PostsContentProvider extends TableProvider {

    public static final String AUTHORITY = "com.sydano.supareada.posts";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PostsDB.DB_TABLE_NAME);
    // Read-state changes, under CONTENT_URI so that observers of all posts see them
    public static final Uri READ_URI = Uri.withAppendedPath(CONTENT_URI, PostsDB.KEY_POST_READ);

    public PostsContentProvider() {
        super(PostsDB.DB_TABLE_NAME, SQLiteDatabase.CONFLICT_IGNORE);
    }
}

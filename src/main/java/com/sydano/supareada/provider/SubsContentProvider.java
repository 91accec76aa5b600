package com.sydano.supareada.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.sydano.supareada.db.SubsDB;

/**
 * The subs table. Inserting a subscription that is already stored replaces its row.
 */
public class SubsContentProvider extends TableProvider {

    public static final String AUTHORITY = "com.sydano.supareada.subs";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + SubsDB.DB_TABLE_NAME);

    public SubsContentProvider() {
        super(SubsDB.DB_TABLE_NAME, SQLiteDatabase.CONFLICT_REPLACE);
    }
}

/*
 * Exposes one table of DBHelper's shared database through the ContentProvider API. Each subclass
 * passes its table name and the SQLite conflict rule to use for inserts. A query registers the
 * request URI on its cursor for notifications. Any insert, update or delete that touches at least
 * one row notifies that same URI, so cursors registered on it hear of the change.
 */
package com.sydano.supareada.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.sydano.supareada.db.DBHelper;

/**
 * A ContentProvider over one table of DBHelper's database. Every change notifies its URI, which
 * lies under the provider's CONTENT_URI.
 */
abstract class TableProvider extends ContentProvider {

    private final String mTable;
    /**
     * This is one of SQLiteDatabase's CONFLICT_ constants, and it applies to every row passed to
     * bulkInsert.
     */
    private final int mConflictAlgorithm;

    TableProvider(String table, int conflictAlgorithm) {
        mTable = table;
        mConflictAlgorithm = conflictAlgorithm;
    }

    /**
     * The database is fetched on each request rather than held in a field, so nothing is opened
     * until the first request arrives.
     */
    private SQLiteDatabase getDatabase() {
        return DBHelper.getInstance(getContext()).getWritableDatabase();
    }

    @Override
    public boolean onCreate() {
        // Returns true without opening anything, because getDatabase opens the database lazily.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // sortOrder may carry " LIMIT index, count", which SQLite reads after ORDER BY
        Cursor cursor = getDatabase().query(mTable, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Goes through bulkInsert so that a single insert shares its transaction and notification.
        // The returned URI appends the row's "_id" value, and it is null when no row was inserted.
        return bulkInsert(uri, new ContentValues[] { values }) > 0 ? Uri.withAppendedPath(uri, values.getAsString("_id")) : null;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = getDatabase();
        int inserted = 0;
        // All rows share one transaction, so an exception thrown partway rolls back every row of
        // the batch. Rows for which insertWithOnConflict returns -1 are left out of the count.
        db.beginTransaction();
        try {
            for (ContentValues row : values) {
                if (db.insertWithOnConflict(mTable, null, row, mConflictAlgorithm) != -1) {
                    inserted++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(uri, inserted);
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return notifyChange(uri, getDatabase().update(mTable, values, selection, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return notifyChange(uri, getDatabase().delete(mTable, selection, selectionArgs));
    }

    private int notifyChange(Uri uri, int rows) {
        // Nothing is notified when no row changed, so an update or delete that matched nothing
        // does not make observers reload.
        if (rows > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rows;
    }
}

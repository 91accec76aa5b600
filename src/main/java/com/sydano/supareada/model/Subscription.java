/*
 * Copies one subscribed feed's URL, title and unread count from the cursor's current row and
 * exposes them read-only. The cursor must already sit on a row.
 */
package com.sydano.supareada.model;

import android.database.Cursor;

import com.sydano.supareada.db.SubsDB;

/**
 * One subscribed feed: a row of the subs table, keyed by the feed's URL.
 */
public class Subscription {

    private final String urlString;
    private final String title;
    /**
     * This is copied once when the row is read, so the object does not follow later changes to the
     * table.
     */
    private final int unreadCount;

    public Subscription(Cursor cursor) {
        urlString = cursor.getString(cursor.getColumnIndexOrThrow(SubsDB.KEY_URL));
        title = cursor.getString(cursor.getColumnIndexOrThrow(SubsDB.KEY_TITLE));
        unreadCount = cursor.getInt(cursor.getColumnIndexOrThrow(SubsDB.KEY_UNREAD));
    }

    public String getUrlString() {
        return urlString;
    }

    public String getTitle() {
        return title;
    }

    public int getUnreadCount() {
        return unreadCount;
    }
}

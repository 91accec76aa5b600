/*
 * Owns the app's SQLite database, creating and upgrading the subs and posts tables through SubsDB
 * and PostsDB. Queries and updates go through the content resolver to the posts and subs provider
 * URIs, with WHERE clauses built from values quoted by sqlQuote and paging appended to the sort
 * order as a LIMIT clause. Marking a post read or unread updates its row, then recounts the feed's
 * unread posts and stores that count in the subscription row.
 */
package com.sydano.supareada.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.sydano.supareada.model.FeedItem;
import com.sydano.supareada.model.Subscription;
import com.sydano.supareada.provider.PostsContentProvider;
import com.sydano.supareada.provider.SubsContentProvider;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "supareada";
    /**
     * When an existing database has a lower version, SQLiteOpenHelper calls onUpgrade; SubsDB
     * keeps its data only for the step from 3 to 4.
     */
    private static final int DATABASE_VERSION = 4;

    private Context mContext;

    private static DBHelper mInstance = null;

    public static DBHelper getInstance(Context ctx) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (mInstance == null) {
            mInstance = new DBHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }

    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
    }

    /**
     * Subs is created before posts, whose feed column references the subs table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        SubsDB.onCreate(db);
        PostsDB.onCreate(db);
    }

    /**
     * PostsDB drops and recreates the posts table here whatever the versions, so stored posts are
     * lost on any version change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        SubsDB.onUpgrade(db, oldVersion, newVersion);
        PostsDB.onUpgrade(db, oldVersion, newVersion);
    }

    // Quotes a value as an SQL string literal, doubling any single quotes inside it.
    private static String sqlQuote(String value) {
        // For example O'Brien becomes 'O''Brien', and a null value becomes the quoted text 'null'.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
    *   PUBLIC FUNCTIONS
    **/

    public Cursor getAllPostsForFeeds(String[] urls, Boolean sortUnread, int index, int count) {

        // A null or empty urls array leaves the selection null, so posts of every feed are
        // returned.
        String selectionClause = null;

        // Builds one OR term per URL, e.g. {a, b} gives feed = 'a' OR feed = 'b'.
        if (urls != null && urls.length > 0) {
            selectionClause = PostsDB.KEY_FEED + " = " + sqlQuote(urls[0]);

            for (int i=1; i<urls.length; i++) {
                selectionClause += " OR " + PostsDB.KEY_FEED + " = " + sqlQuote(urls[i]);
            }
        }

        String sortOrder;

        // sortUnread is unboxed here, so it must not be null; when true, rows with read 0 come
        // before read 1, each group newest first.
        if (sortUnread)
            sortOrder = PostsDB.KEY_POST_READ + " ASC, "
                    + PostsDB.KEY_POST_TIMESTAMP + " DESC";
        else
            sortOrder = PostsDB.KEY_POST_TIMESTAMP + " DESC";

        // Paging rides on the sort order text: index 20, count 10 appends LIMIT 20, 10, which in
        // SQLite skips 20 rows and returns at most 10.
        sortOrder += " LIMIT " + index + ", " + count;


        return mContext.getContentResolver().query(
                PostsContentProvider.CONTENT_URI,   // The content URI of the posts table
                null,                               // The columns to return for each row
                selectionClause,                    // Selection criteria
                null,                               // Selection arguments
                sortOrder);                         // The sort order for the returned rows
    }

    public ArrayList<FeedItem> getAllPostsForFeedsArrayList(String[] subs, int index, int count) {
        ArrayList<FeedItem> posts = new ArrayList<>();
        Cursor cursor = getAllPostsForFeeds(subs, false, index, count);

        while(cursor.moveToNext()) {
            FeedItem post = new FeedItem(cursor);
            posts.add(post);
        }
        cursor.close();

        return posts;
    }

    public Cursor getUnreadPostsForFeeds(String[] urls, int index, int count) {
        // With no URLs, only this read test applies, across all feeds.
        String selectionClause = PostsDB.KEY_POST_READ + " != 1";

        if (urls != null && urls.length > 0) {
            selectionClause = "(" + PostsDB.KEY_FEED + " = " + sqlQuote(urls[0]);

            for (int i=1; i<urls.length; i++) {
                selectionClause += " OR " + PostsDB.KEY_FEED + " = " + sqlQuote(urls[i]);
            }

            // The parentheses are needed because AND binds tighter than OR; without them only the
            // last feed would be limited to unread posts.
            selectionClause += ") AND " + PostsDB.KEY_POST_READ + " != 1";
        }

        String sortOrder = PostsDB.KEY_POST_TIMESTAMP + " DESC LIMIT " + index + ", " + count;
        return mContext.getContentResolver().query(
                PostsContentProvider.CONTENT_URI,   // The content URI of the posts table
                null,                               // The columns to return for each row
                selectionClause,                    // Selection criteria
                null,                               // Selection arguments
                sortOrder);                         // The sort order for the returned rows
    }

    public ArrayList<FeedItem> getUnreadPostsForFeedsArrayList(String[] subs, int index, int count) {
        ArrayList<FeedItem> posts = new ArrayList<>();
        Cursor cursor = getUnreadPostsForFeeds(subs, index, count);

        while(cursor.moveToNext()) {
            FeedItem post = new FeedItem(cursor);
            posts.add(post);
        }
        cursor.close();
        return posts;
    }

    public FeedItem getPostById(String postId) {
        Cursor cursor;

        String[] projection = null;
        Uri uri = PostsContentProvider.CONTENT_URI;
        String selection = PostsDB.KEY_ID + " = " + sqlQuote(postId);
        String orderBy = null;

        ContentResolver resolver = mContext.getContentResolver();
        cursor = resolver.query(uri, projection, selection, null, orderBy);

        FeedItem post = null;

        if (cursor!=null && cursor.moveToFirst()){
            post = new FeedItem(cursor);
        }
        if (cursor!=null) {
            cursor.close();
        }

        return post;
    }

    public int getSubUnreadCount(String url) {
        // TODO: More efficient method, using a COUNT selection
        Cursor cursor = getUnreadPostsForFeeds(new String[] {url}, 0, Integer.MAX_VALUE);
        // The number of rows returned is the unread count; Integer.MAX_VALUE as the page size
        // keeps the LIMIT from capping it.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Returns null when no subscription has this URL or the query returns no cursor.
     */
    public Subscription getSub(String url) {
        Subscription sub = null;
        Cursor cursor;

        String[] projection = null;
        Uri uri = SubsContentProvider.CONTENT_URI;
        String selection = SubsDB.KEY_URL + " = " + sqlQuote(url);
        String orderBy = null;

        ContentResolver resolver = mContext.getContentResolver();
        cursor = resolver.query(uri, projection, selection, null, orderBy);

        if (cursor != null){
            try{
                // The URL is the primary key, so at most one row matches; the loop keeps the last
                // row read.
                while (cursor.moveToNext()){
                    sub = new Subscription(cursor);
                }
            } finally{
                cursor.close();
            }
        }
        return sub;
    }

    public Cursor getSubs(boolean sortUnread) {
        Uri uri = SubsContentProvider.CONTENT_URI;
        String[] projection = null;
        String selection = null;
        String[] selectionArgs = null;

        String sortOrder;

        // Sorting without unread means alphabetical by title ignoring case; otherwise subs with
        // the highest stored unread count come first.
        if (!sortUnread)
            sortOrder = SubsDB.KEY_TITLE + " COLLATE NOCASE";
        else
            sortOrder = SubsDB.KEY_UNREAD + " COLLATE NOCASE DESC";

        return mContext.getContentResolver().query(uri, projection, selection, selectionArgs,
                sortOrder);
    }

    public ArrayList<Subscription> getSubsArrayListUnsorted() {
        ArrayList<Subscription> subs = new ArrayList<>();
        Cursor cursor = getSubs(false);

        while(cursor.moveToNext()) {
            Subscription sub = new Subscription(cursor);
            subs.add(sub);
        }
        cursor.close();
        return subs;
    }

    /**
     * Collects each subscription's URL in title order, ready to pass as the urls argument of the
     * post queries.
     */
    public String[] getSubUrlsUnsorted() {
        ArrayList<Subscription> subs = getSubsArrayListUnsorted();
        ArrayList<String> urls = new ArrayList<>();

        for (Subscription sub : subs)
            urls.add(sub.getUrlString());

        return urls.toArray(new String[urls.size()]);
    }

    public void markPostAsRead(FeedItem post) {
        ContentValues values = new ContentValues();
        values.put(PostsDB.KEY_POST_READ, 1);

        // The post row is updated first so that the recount below already sees it as read.
        mContext.getContentResolver().update(
                PostsContentProvider.READ_URI, values, PostsDB.KEY_ID + "=" +
                        sqlQuote(post.getPostId()), null);

        ContentValues subValues = new ContentValues();
        // The stored unread count is recomputed from the posts table rather than decremented, so
        // it stays correct if the post was already read.
        subValues.put(SubsDB.KEY_UNREAD, getSubUnreadCount(post.getFeedUrl()));

        mContext.getContentResolver().update(SubsContentProvider.CONTENT_URI, subValues,
                SubsDB.KEY_URL+"="+sqlQuote(post.getFeedUrl()), null);
    }

    /**
     * Mirrors markPostAsRead with read set to 0, then recounts the feed's unread posts.
     */
    public void markPostAsUnread(FeedItem post) {
        ContentValues values = new ContentValues();
        values.put(PostsDB.KEY_POST_READ, 0);

        mContext.getContentResolver().update(PostsContentProvider.READ_URI, values,
                PostsDB.KEY_ID + "=" + sqlQuote(post.getPostId()), null);

        ContentValues subValues = new ContentValues();
        subValues.put(SubsDB.KEY_UNREAD, getSubUnreadCount(post.getFeedUrl()));

        mContext.getContentResolver().update(SubsContentProvider.CONTENT_URI, subValues,
                SubsDB.KEY_URL+"="+sqlQuote(post.getFeedUrl()), null);
    }

    public void markAllAsRead(String[] urls) {
        // Fetches every post of the given feeds, or of all feeds when urls is null or empty, and
        // marks each one; the feed's unread count is recomputed after each post.
        Cursor cursor = getAllPostsForFeeds(urls, false, 0, Integer.MAX_VALUE);

        while (cursor.moveToNext()) {
            FeedItem post = new FeedItem(cursor);
            markPostAsRead(post);
        }
        cursor.close();
    }
}

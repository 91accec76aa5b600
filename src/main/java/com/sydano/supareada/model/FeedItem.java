/*
 * Holds one stored post as unchangeable values, built either from each value or from the current
 * row of a posts cursor. It turns the stored HTML and timestamp into display forms: a localized
 * date string, a plain-text excerpt, and styled content with its images removed. Because it
 * implements Serializable, an instance can be put into a Bundle or an Intent extra.
 */
package com.sydano.supareada.model;

import android.database.Cursor;
import android.text.Html;
import android.text.Spanned;

import com.sydano.supareada.db.PostsDB;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

/**
 * One post: a row of the posts table.
 */
public class FeedItem implements Serializable {

    private final String postId;
    private final String postTitle;
    private final String postExcerpt;
    private final String postContent;
    private final String postURL;
    private final String feedUrl;
    private final String postImageURL;
    /**
     * This is boxed so that the field-by-field constructor may pass null, which
     * getPostPublishedDateString shows as an empty string.
     */
    private final Long postTimestamp;
    /**
     * Only the value 1 counts as read in isPostRead, so any other number, such as 0, means unread.
     */
    private final int postRead;

    public FeedItem(String postId, String postTitle, String postExcerpt, String postContent, String postURL,
                    String feedUrl, String postImageURL, Long postTimestamp, int postRead) {
        this.postId = postId;
        this.postTitle = postTitle;
        this.postExcerpt = postExcerpt;
        this.postContent = postContent;
        this.postURL = postURL;
        this.feedUrl = feedUrl;
        this.postImageURL = postImageURL;
        this.postTimestamp = postTimestamp;
        this.postRead = postRead;
    }

    /**
     * Reads the cursor's current row, so the caller must have moved the cursor onto a row first.
     * getColumnIndexOrThrow throws IllegalArgumentException when a column is missing from the
     * cursor's projection.
     */
    public FeedItem(Cursor cursor) {
        this(cursor.getString(cursor.getColumnIndexOrThrow(PostsDB.KEY_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(PostsDB.KEY_POST_TITLE)),
                cursor.getString(cursor.getColumnIndexOrThrow(PostsDB.KEY_POST_EXCERPT)),
                cursor.getString(cursor.getColumnIndexOrThrow(PostsDB.KEY_POST_CONTENT)),
                cursor.getString(cursor.getColumnIndexOrThrow(PostsDB.KEY_URL)),
                cursor.getString(cursor.getColumnIndexOrThrow(PostsDB.KEY_FEED)),
                cursor.getString(cursor.getColumnIndexOrThrow(PostsDB.KEY_POST_FEATURE_IMAGE_URL)),
                cursor.getLong(cursor.getColumnIndexOrThrow(PostsDB.KEY_POST_TIMESTAMP)),
                cursor.getInt(cursor.getColumnIndexOrThrow(PostsDB.KEY_POST_READ)));
    }

    public String getPostId() {
        return postId;
    }

    public String getPostTitle() {
        return postTitle;
    }

    public String getPostContent() {
        return postContent;
    }

    public String getPostURL() {
        return postURL;
    }

    public String getFeedUrl() {
        return feedUrl;
    }

    public String getPostImageURL() {
        return postImageURL;
    }

    public boolean isPostRead() {
        return postRead == 1;
    }

    public String getPostPublishedDateString() {
        // The value is milliseconds since the epoch, formatted in the default locale's date and
        // time style.
        return postTimestamp == null ? "" : DateFormat.getDateTimeInstance().format(new Date(postTimestamp));
    }

    public String getPostExcerptPlaintext() {
        // Html.fromHtml drops tags and decodes entities, and trim removes the newlines a paragraph
        // adds. For example, "<p>A &amp; B</p>" gives "A & B".
        return postExcerpt == null ? "" : Html.fromHtml(postExcerpt).toString().trim();
    }

    public Spanned getPostContentSpannableWithoutImages() {
        // Img tags are removed in any letter case before parsing, so Html.fromHtml has no image to
        // draw as a placeholder. For example, "a<IMG src=x>b" becomes "ab".
        return Html.fromHtml(postContent == null ? "" : postContent.replaceAll("(?i)<img[^>]*>", ""));
    }
}

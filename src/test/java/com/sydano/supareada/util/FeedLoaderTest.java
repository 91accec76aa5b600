/*
 * Checks what FeedLoader stores through DBHelper for the RSS and Atom feeds served by the loopback
 * server: titles, links, excerpts, content, images and dates. It also checks that subscribing
 * again keeps read flags and recounts unread posts.
 */
package com.sydano.supareada.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sydano.supareada.AppTestCase;
import com.sydano.supareada.db.DBHelper;
import com.sydano.supareada.model.FeedItem;

import org.junit.Test;

import java.text.DateFormat;
import java.util.Date;

public class FeedLoaderTest extends AppTestCase {

    private String date(long millis) {
        // Expected dates are formatted with the same default-locale DateFormat as the stored
        // string, so the comparison does not depend on the machine's locale or time zone.
        return DateFormat.getDateTimeInstance().format(new Date(millis));
    }

    @Test
    public void rssAndAtomFieldsAreStored() throws Exception {
        subscribe("/rss");
        subscribe("/atom");
        DBHelper db = DBHelper.getInstance(context);
        assertEquals("Test RSS", db.getSub(base + "/rss").getTitle());
        assertEquals("Test Atom", db.getSub(base + "/atom").getTitle());

        FeedItem rss = db.getPostById("rss-03");
        assertEquals("Post 03", rss.getPostTitle());
        assertEquals("http://example.com/p03", rss.getPostURL());
        assertEquals(base + "/rss", rss.getFeedUrl());
        assertEquals("Excerpt 03", rss.getPostExcerptPlaintext());
        assertTrue(rss.getPostContent().startsWith("<p>Body 03"));
        assertEquals("http://example.com/i03.png", rss.getPostImageURL());
        assertEquals(date(1704276000000L), rss.getPostPublishedDateString());
        assertFalse(rss.isPostRead());

        FeedItem atom = db.getPostById("atom-1");
        assertEquals("http://example.org/a1", atom.getPostURL());
        assertEquals("Summary one", atom.getPostExcerptPlaintext());
        assertTrue(atom.getPostContent().contains("Atom <b>body</b> one"));
        // This Atom entry has no image, so none is stored.
        assertNull(atom.getPostImageURL());
        assertEquals(date(1706868000000L), atom.getPostPublishedDateString());

        FeedItem updatedOnly = db.getPostById("atom-2");
        assertEquals("http://example.org/a2", updatedOnly.getPostURL());
        // For this entry the test expects the summary to be stored as the content, and its date to
        // come from the entry anyway.
        assertEquals("Summary two", updatedOnly.getPostContent());
        assertEquals(date(1706778000000L), updatedOnly.getPostPublishedDateString());
    }

    @Test
    public void reloadingKeepsReadPostsReadAndRecountsUnread() throws Exception {
        subscribe("/rss");
        DBHelper db = DBHelper.getInstance(context);
        // One post is marked read before the same feed is loaded again.
        db.markPostAsRead(db.getPostById("rss-01"));
        subscribe("/rss");
        assertTrue(db.getPostById("rss-01").isPostRead());
        // 12 posts minus the one kept read leaves 11, both on the stored subscription and from the
        // direct count.
        assertEquals(11, db.getSub(base + "/rss").getUnreadCount());
        assertEquals(11, db.getSubUnreadCount(base + "/rss"));
    }
}

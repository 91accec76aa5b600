/*
 * Tests the two single-post screens. PostActivity is opened with a postId and puts the stored
 * post's HTML in a WebView, using the post URL as base. ExternalSiteActivity is opened with a
 * serialized FeedItem and loads the post URL itself. Both go through the same share and copy menu
 * checks, and both finish with an error toast when their extra leads to no post.
 */
package com.sydano.supareada.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.sydano.supareada.AppTestCase;
import com.sydano.supareada.R;
import com.sydano.supareada.db.DBHelper;
import com.sydano.supareada.model.FeedItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PostActivitiesTest extends AppTestCase {

    private void assertSharesAndCopies(Activity activity, FeedItem post) {
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // The started activity is the share chooser; its EXTRA_INTENT is the inner send intent
        // holding the text.
        Intent send = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(post.getPostURL()));
        shadowOf(activity).clickMenuItem(R.id.action_copy_url);
        assertEquals(post.getPostURL(), clipboardText());
    }

    @Test
    public void postActivityShowsThePostsHtmlAndActsOnIt() throws Exception {
        // Subscribing stores the RSS posts, so the id rss-01 exists in the database.
        subscribe("/rss");
        Intent intent = new Intent(context, PostActivity.class).putExtra("postId", "rss-01");
        PostActivity activity = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.post_content);
        // Robolectric records the data and base URL of the last loadDataWithBaseURL call.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p>Body 01"));
        assertEquals("http://example.com/p01", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("Post 01", activity.getTitle().toString());

        assertSharesAndCopies(activity, DBHelper.getInstance(context).getPostById("rss-01"));
        shadowOf(activity).clickMenuItem(R.id.action_read_more);
        Intent readMore = nextStartedActivity();
        assertEquals(ExternalSiteActivity.class.getName(), readMore.getComponent().getClassName());
        assertEquals("rss-01", ((FeedItem) readMore.getSerializableExtra("FeedItem")).getPostId());
    }

    @Test
    public void externalSiteActivityLoadsThePostsUrlAndActsOnIt() throws Exception {
        subscribe("/rss");
        FeedItem post = DBHelper.getInstance(context).getPostById("rss-02");
        Intent intent = new Intent(context, ExternalSiteActivity.class).putExtra("FeedItem", post);
        ExternalSiteActivity activity = Robolectric.buildActivity(ExternalSiteActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.webView1);
        assertEquals("http://example.com/p02", shadowOf(web).getLastLoadedUrl());

        // The WebView is first moved to a blank page, so the check after refresh proves that
        // refresh reloads the post URL rather than the current page.
        web.loadUrl("about:blank");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals("http://example.com/p02", shadowOf(web).getLastLoadedUrl());
        assertSharesAndCopies(activity, post);
    }

    @Test
    public void aMissingPostShowsAToastAndCloses() {
        Intent intent = new Intent(context, PostActivity.class).putExtra("postId", "none");
        // With no feed stored, the id "none" matches no post, and the activity is expected to
        // finish during setup.
        assertTrue(Robolectric.buildActivity(PostActivity.class, intent).setup().get().isFinishing());
        assertEquals("An error occurred retrieving the post", ShadowToast.getTextOfLatestToast());
        // Clearing the recorded toasts makes sure the next check sees the second activity's toast,
        // not the first one's.
        ShadowToast.reset();

        // This one is started with no intent extras at all.
        assertTrue(Robolectric.buildActivity(ExternalSiteActivity.class).setup().get().isFinishing());
        assertEquals("An error occurred retrieving the post", ShadowToast.getTextOfLatestToast());
    }
}

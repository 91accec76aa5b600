/*
 * Runs MainActivity against the loopback feeds. Each test first stores feeds with subscribe, then
 * starts the activity and waits for the post list or for another page to become visible. The tests
 * cover the no-feeds start page, the startup refresh and paging, the error page and its retry, the
 * exit prompt, and the buttons and more-menu on each post row. Rows are read through the adapter
 * and freshly drawn PostHolders rather than through the ListView's own children.
 */
package com.sydano.supareada.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydano.supareada.AppTestCase;
import com.sydano.supareada.R;
import com.sydano.supareada.db.DBHelper;
import com.sydano.supareada.fragments.SidebarFragment;
import com.sydano.supareada.holders.PostHolder;
import com.sydano.supareada.model.FeedItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

public class MainActivityTest extends AppTestCase {

    private MainActivity start() {
        // setup() takes the activity through create, start and resume, so its startup work has
        // begun by the time this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private MainActivity startAndWaitForList() throws Exception {
        final MainActivity activity = start();
        // Both parts are checked because the list may already hold rows while another page, such
        // as the loading page, is still shown in its place.
        waitFor(() -> postsShown(activity) && postList(activity).getCount() > 0);
        return activity;
    }

    private FeedItem item(MainActivity activity, int position) {
        // Reads the adapter, so no layout pass is needed to see an item.
        return (FeedItem) postList(activity).getAdapter().getItem(position);
    }

    private PostHolder holder(MainActivity activity, int position) {
        // A freshly drawn row carries its PostHolder as its tag.
        return (PostHolder) row(postList(activity), position).getTag();
    }

    @Test
    public void startsOnTheNoFeedsPageWithTheSidebarInTheMenu() throws Exception {
        final MainActivity activity = start();
        waitFor(() -> isShown(activity, R.id.layout_no_feeds));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.slide_layout) instanceof SidebarFragment);
    }

    @Test
    public void startupRefreshCountsTheFeedsAndPagesEveryPostOnce() throws Exception {
        subscribe("/rss");
        subscribe("/atom");
        MainActivity activity = startAndWaitForList();
        // The progress text reads done/total over the two subscribed feeds.
        assertEquals("2/2", ((TextView) activity.findViewById(R.id.progress_bar_progress_text)).getText().toString());

        final ListView list = postList(activity);
        // The two feeds hold 12 + 2 = 14 posts. The first page shows 10 of them plus one extra row
        // at position 10, whose URL is "-1".
        assertEquals(11, list.getCount());
        assertEquals("-1", item(activity, 10).getPostURL());
        // The listener is taken from AbsListView's private mOnScrollListener field, so the test
        // can call it without scrolling.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        // A first visible row of 5 plus 6 visible rows reaches the total of 11, which the test
        // expects to load the next page.
        scroll.onScroll(list, 5, 6, 11);
        // After the second page the list holds all 14 posts plus a row whose URL is "-2", 15 in
        // all.
        waitFor(() -> list.getCount() == 15);
        assertEquals("-2", item(activity, 14).getPostURL());
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < 14; i++) {
            ids.add(item(activity, i).getPostId());
        }
        // Fourteen distinct ids show that no post appears on both pages.
        assertEquals(14, ids.size());

        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertTrue(isShown(activity, R.id.layout_loading));
        // The refresh shows the loading page at once, then returns to the first page of 11 rows.
        waitFor(() -> postsShown(activity) && list.getCount() == 11);
    }

    @Test
    public void aFailedRefreshShowsTheErrorPageWhoseButtonRetries() throws Exception {
        // /flaky serves the RSS feed only while subscribing; the flag is then set back, so the
        // startup refresh gets a 500.
        failing = false;
        subscribe("/flaky");
        failing = true;
        final MainActivity activity = start();
        waitFor(() -> isShown(activity, R.id.layout_error_loading));

        failing = false;
        // failing is cleared before the click, so the retry can succeed.
        activity.findViewById(R.id.btn_loading_error).performClick();
        // refreshFeeds empties the adapter at once; the ListView's own count waits for a redraw
        waitFor(() -> postsShown(activity) && postList(activity).getAdapter().getCount() == 11);
    }

    @Test
    public void backAsksBeforeExit() throws Exception {
        MainActivity activity = start();
        // The test expects back to open a confirmation dialog rather than finishing.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertEquals("Are you sure you want to exit?", dialogMessage());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs anything the negative button posted to the main looper before the dialog and
        // activity are checked.
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rowActionsOpenMarkShareAndReadMore() throws Exception {
        subscribe("/rss");
        MainActivity activity = startAndWaitForList();
        FeedItem post = item(activity, 0);

        // Opening a post should start PostActivity with the post's id, and mark the post read both
        // on screen and in the database.
        holder(activity, 0).contentContainer.performClick();
        Intent open = nextStartedActivity();
        assertEquals(PostActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(post.getPostId(), open.getStringExtra("postId"));
        // A new holder is drawn because the row is rebuilt from the adapter's current data; the
        // old one does not reflect the change.
        PostHolder read = holder(activity, 0);
        assertEquals(0.4f, read.postContainer.getAlpha(), 0.01f);
        assertEquals(activity.getString(R.string.mark_unread), read.btnMarkAsRead.getText().toString());
        assertTrue(DBHelper.getInstance(activity).getPostById(post.getPostId()).isPostRead());

        // Tapping again toggles the post back to unread, so full opacity returns.
        read.btnMarkAsRead.performClick();
        assertEquals(1f, holder(activity, 0).postContainer.getAlpha(), 0.01f);
        assertFalse(DBHelper.getInstance(activity).getPostById(post.getPostId()).isPostRead());

        holder(activity, 0).btnShare.performClick();
        Intent share = nextStartedActivity();
        // Sharing goes through a chooser whose EXTRA_INTENT carries the text holding the post URL.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(post.getPostURL()));

        holder(activity, 0).btnReadMore.performClick();
        Intent readMore = nextStartedActivity();
        assertEquals(ExternalSiteActivity.class.getName(), readMore.getComponent().getClassName());
        assertEquals(post.getPostURL(), ((FeedItem) readMore.getSerializableExtra("FeedItem")).getPostURL());
    }

    @Test
    public void moreMenuViewsCopiesAndRemovesTheFeed() throws Exception {
        subscribe("/rss");
        subscribe("/atom");
        final MainActivity activity = startAndWaitForList();
        FeedItem post = item(activity, 0);

        // Positions in the more menu: 1 copies the URL, 0 shows only this post's feed, 2 removes
        // that feed.
        holder(activity, 0).btnMore.performClick();
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals(post.getPostURL(), clipboardText());
        assertEquals(activity.getString(R.string.url_copied_to_clipboard), ShadowToast.getTextOfLatestToast());

        holder(activity, 0).btnMore.performClick();
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 0, 0);
        // The newest post here belongs to the Atom feed, so its list shrinks to 3 rows and the
        // title becomes its name.
        waitFor(() -> postList(activity).getCount() == 3);
        assertEquals("Test Atom", activity.getTitle().toString());

        holder(activity, 0).btnMore.performClick();
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 2, 2);
        // Removing the Atom feed leaves only the RSS feed's first page of 11 rows and one
        // subscription.
        waitFor(() -> postList(activity).getCount() == 11);
        assertEquals(base + "/rss", item(activity, 0).getFeedUrl());
        assertEquals(1, DBHelper.getInstance(activity).getSubUrlsUnsorted().length);
    }
}

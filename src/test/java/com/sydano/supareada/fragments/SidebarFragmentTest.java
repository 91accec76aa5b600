/*
 * Tests the feed sidebar inside MainActivity. It covers adding a feed through the add dialog, the
 * failure alert and its retry, and the unread count shown per feed. It also covers selecting one
 * feed or all posts, and the long-press menu that copies a feed's URL, marks it read or removes
 * it. Sidebar rows are found by title through freshly drawn adapter rows.
 */
package com.sydano.supareada.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sydano.supareada.AppTestCase;
import com.sydano.supareada.R;
import com.sydano.supareada.activities.MainActivity;
import com.sydano.supareada.activities.SettingsActivity;
import com.sydano.supareada.util.FeedUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SidebarFragmentTest extends AppTestCase {

    private MainActivity start() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the loading page to go, so the lists show the stored feeds before a test acts.
        waitFor(() -> !isShown(activity, R.id.layout_loading));
        return activity;
    }

    /** Types the URL into the add-feed dialog that the sidebar's + button opens, and taps OK. */
    private void addFeed(MainActivity activity, String url) {
        activity.findViewById(R.id.button_add_feed).performClick();
        enterFeedUrl(url);
    }

    private void enterFeedUrl(String url) {
        AlertDialog dialog = (AlertDialog) latestDialog();
        // The dialog's input is found by type, so no id is needed.
        findFirst(dialog.getWindow().getDecorView(), EditText.class).setText(url);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the OK button posted to the main looper.
        idle();
    }

    private View subRow(MainActivity activity, String title) {
        ListView list = sidebarList(activity);
        // A linear search by the title text; it fails the test with the missing title if no row
        // matches.
        for (int i = 0; i < list.getCount(); i++) {
            View row = row(list, i);
            if (title.equals(((TextView) row.findViewById(R.id.row_title)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private String count(MainActivity activity, String title) {
        return ((TextView) subRow(activity, title).findViewById(R.id.row_count)).getText().toString();
    }

    private void longPressItem(MainActivity activity, String title, int item) {
        // The long press opens a menu: 0 copies the URL, 1 marks the feed read, 2 removes it.
        subRow(activity, title).performLongClick();
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, item, item);
    }

    @Test
    public void addingAFeedByUrlShowsItsPosts() throws Exception {
        final MainActivity activity = start();
        addFeed(activity, base.substring("http://".length()) + "/atom");
        waitFor(() -> "Test Atom".equals(activity.getTitle().toString()) && postList(activity).getCount() == 3);
        assertEquals(base + "/atom", FeedUtils.getSelectedFeed());
        // The sidebar then holds one feed, showing its two unread posts.
        waitFor(() -> sidebarList(activity).getCount() == 1 && "2".equals(count(activity, "Test Atom")));
    }

    @Test
    public void anEmptyUrlOrANonFeedShowsTheFailureAlertWithRetry() throws Exception {
        final MainActivity activity = start();
        // An empty URL is expected to bring up the add_feed_failed alert at once.
        addFeed(activity, "");
        assertEquals(activity.getString(R.string.add_feed_failed), dialogMessage());

        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // /page is served as HTML, so the retry is expected to fail with a not-a-feed message
        // while the no-feeds page stays shown.
        enterFeedUrl(base + "/page");
        waitFor(() -> dialogMessage().contains("Not an RSS or Atom feed"));
        assertTrue(isShown(activity, R.id.layout_no_feeds));
    }

    @Test
    public void sidebarListsCountsSelectsFeedsAndActsOnLongPress() throws Exception {
        subscribe("/rss");
        subscribe("/atom");
        final MainActivity activity = start();
        // Unread counts: 12 posts in the RSS feed, 2 in the Atom feed.
        assertEquals("12", count(activity, "Test RSS"));
        assertEquals("2", count(activity, "Test Atom"));

        subRow(activity, "Test RSS").performClick();
        waitFor(() -> "Test RSS".equals(activity.getTitle().toString()) && postList(activity).getCount() == 11);
        activity.findViewById(R.id.button_all_posts).performClick();
        // areAllFeedsSelected is polled as well, since the list has 11 rows both for RSS alone and
        // for all posts.
        waitFor(() -> postList(activity).getCount() == 11 && FeedUtils.areAllFeedsSelected());
        assertEquals(activity.getString(R.string.all_posts), activity.getTitle().toString());

        longPressItem(activity, "Test RSS", 0);
        assertEquals(base + "/rss", clipboardText());
        assertEquals("url copied to clipboard", ShadowToast.getTextOfLatestToast());

        longPressItem(activity, "Test RSS", 1);
        // After marking the RSS feed read, its count is blank and the list is expected to shrink
        // to 3 rows.
        waitFor(() -> "".equals(count(activity, "Test RSS")) && postList(activity).getCount() == 3);

        longPressItem(activity, "Test Atom", 2);
        // Removing the Atom feed leaves one sidebar row and a list of one row.
        waitFor(() -> sidebarList(activity).getCount() == 1 && postsShown(activity)
                && postList(activity).getCount() == 1);

        activity.findViewById(R.id.btn_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }
}

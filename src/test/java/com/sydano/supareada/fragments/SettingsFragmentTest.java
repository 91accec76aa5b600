/*
 * Tests the settings screen by calling each preference's click listener directly. The OPML import
 * goes through its entry dialog and fetches feeds from the loopback server. A successful import
 * starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, while a failure reopens the dialog. Export
 * puts OPML on the clipboard, and feedback ends up as a logged tracker event. The display
 * preferences are checked through how MainActivity draws its lists.
 */
package com.sydano.supareada.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sydano.supareada.AppTestCase;
import com.sydano.supareada.R;
import com.sydano.supareada.activities.MainActivity;
import com.sydano.supareada.activities.SettingsActivity;
import com.sydano.supareada.db.DBHelper;
import com.sydano.supareada.holders.PostHolder;
import com.sydano.supareada.util.FeedUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class SettingsFragmentTest extends AppTestCase {

    private void clickPreference(String key) {
        // A new SettingsActivity is built on each call; its preferences fragment sits in
        // android.R.id.content.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        Preference preference = fragment.findPreference(key);
        // The listener is called directly instead of simulating a tap; a preference without a
        // listener would throw here.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /** Enters the text into the OPML dialog and taps its OK/Retry button. */
    private void importOpml(String opml) {
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.opml_entry)).setText(opml);
        dialog.findViewById(R.id.btn_retry).performClick();
    }

    private String dialogTitle() {
        return ((TextView) latestDialog().findViewById(R.id.dialog_title)).getText().toString();
    }

    @Test
    public void importingOpmlLoadsEveryFeedAndReturnsToTheList() throws Exception {
        clickPreference("importOpml");
        // The OPML resource lists the feeds at base + "/atom" and base + "/rss", as the later
        // check expects.
        importOpml(resource("/opml"));
        final Intent[] started = new Intent[1];
        // The assignment inside the lambda keeps the first intent found, since nextStartedActivity
        // removes each intent it returns.
        waitFor(() -> (started[0] = nextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
        // assertEquals compares the whole flag set, so no flag other than CLEAR_TOP may be
        // present.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started[0].getFlags());
        String[] urls = DBHelper.getInstance(context).getSubUrlsUnsorted();
        // Sorted because the database returns the URLs in no fixed order.
        Arrays.sort(urls);
        assertArrayEquals(new String[] { base + "/atom", base + "/rss" }, urls);
    }

    @Test
    public void anEmptyEntryOrAFeedThatFailsReopensTheDialogToRetry() throws Exception {
        String failed = context.getString(R.string.opml_import_failed);
        clickPreference("importOpml");
        // An empty entry is expected to reopen the dialog at once, with the failure title.
        importOpml("");
        assertEquals(failed, dialogTitle());

        // The outline points at a server path the test expects to fail to load.
        final String opml = "<opml><body><outline xmlUrl=\"" + base + "/missing\"/></body></opml>";
        importOpml(opml);
        // Waits until a reopened dialog shows the same OPML text again, which marks the failed
        // import as finished.
        waitFor(() -> opml.equals(((EditText) latestDialog().findViewById(R.id.opml_entry)).getText().toString()));
        assertEquals(failed, dialogTitle());
        // A failed import must leave no subscription stored.
        assertEquals(0, DBHelper.getInstance(context).getSubUrlsUnsorted().length);
    }

    @Test
    public void exportedOpmlOnTheClipboardImportsBack() throws Exception {
        subscribe("/rss");
        subscribe("/atom");
        clickPreference("exportOpml");
        assertEquals("OPML copied to clipboard", ShadowToast.getTextOfLatestToast());
        // Parsing the exported text with FeedUtils.parseOPML should give back both subscribed
        // URLs.
        String[] urls = FeedUtils.parseOPML(clipboardText());
        Arrays.sort(urls);
        assertArrayEquals(new String[] { base + "/atom", base + "/rss" }, urls);
    }

    @Test
    public void feedbackIsSentAsATrackerEvent() {
        clickPreference("contact_key");
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.feedback)).setText("Nice reader");
        ((EditText) dialog.findViewById(R.id.email)).setText("me@example.com");
        dialog.findViewById(R.id.btn_submit).performClick();
        boolean sent = false;
        // Each hit is logged at INFO under the "Tracker" tag. The flag is ORed over every entry,
        // so any one matching entry passes.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            sent |= item.type == Log.INFO && item.msg.contains("Nice reader FROM:me@example.com")
                    && item.msg.contains("feedback");
        }
        assertTrue(sent);
    }

    @Test
    public void displayPreferencesChangeTheLists() throws Exception {
        subscribe("/rss");
        subscribe("/atom");
        setPref("startup_refresh", false);
        setPref("post_images", false);
        setPref("short_excerpt", false);
        setPref("timestamps", false);
        setPref("unread_sorting", true);
        // Takes a request count once both feeds are stored. An equal count after startup shows
        // that startup_refresh off fetches nothing.
        int fetched = requests.get();

        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> postList(activity).getCount() == 11);
        assertEquals(fetched, requests.get());
        PostHolder row = (PostHolder) row(postList(activity), 2).getTag();
        assertEquals(View.GONE, row.ivPostImage.getVisibility());
        assertEquals(View.GONE, row.tvTimestamp.getVisibility());
        // With short_excerpt off, the excerpt's line limit is expected to be Integer.MAX_VALUE, so
        // it is not cut short.
        assertEquals(Integer.MAX_VALUE, row.tvPostExcerpt.getMaxLines());
        assertEquals("Body 12", row.tvPostExcerpt.getText().toString().trim());
        // The sidebar's first row is expected to be the RSS feed's title.
        assertEquals("Test RSS", ((TextView) row(sidebarList(activity), 0).findViewById(R.id.row_title)).getText().toString());
    }
}

/*
 * Static helpers for the feed list. They read display and refresh preferences with their defaults,
 * keep the selected feed in a static field, and share a post through the system chooser. The
 * add-feed dialog passes its text to MainActivity.addFeed, and the failure dialog's retry reopens
 * it with the failed URL. OPML export writes every subscription that DBHelper returns. Import
 * returns only the outline URLs and leaves loading them to the caller.
 */
package com.sydano.supareada.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Xml;
import android.widget.EditText;

import com.sydano.supareada.R;
import com.sydano.supareada.activities.MainActivity;
import com.sydano.supareada.db.DBHelper;
import com.sydano.supareada.model.FeedItem;
import com.sydano.supareada.model.Subscription;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * Preferences, the selected feed, sharing, the add-feed dialogs and OPML.
 */
public class FeedUtils {

    // Keys and defaults as in res/xml/preferences.xml
    private static final String PREF_STARTUP_REFRESH = "startup_refresh";
    private static final String PREF_POST_IMAGES = "post_images";
    private static final String PREF_SHORT_EXCERPT = "short_excerpt";
    private static final String PREF_TIMESTAMPS = "timestamps";
    /**
     * Sorting unread posts first is the only preference here that defaults to off.
     */
    private static final String PREF_UNREAD_SORTING = "unread_sorting";

    // The feed shown in MainActivity; null or empty for all feeds
    private static volatile String sSelectedFeed;

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isStartupRefreshEnabled(Context context) {
        return getPrefs(context).getBoolean(PREF_STARTUP_REFRESH, true);
    }

    public static boolean isPostImageEnabled(Context context) {
        return getPrefs(context).getBoolean(PREF_POST_IMAGES, true);
    }

    public static boolean isShortExcerptEnabled(Context context) {
        return getPrefs(context).getBoolean(PREF_SHORT_EXCERPT, true);
    }

    public static boolean isTimestampVisible(Context context) {
        return getPrefs(context).getBoolean(PREF_TIMESTAMPS, true);
    }

    public static boolean isUnreadSortingEnabled(Context context) {
        return getPrefs(context).getBoolean(PREF_UNREAD_SORTING, false);
    }

    public static void setSelectedFeed(String feedUrl) {
        // The field is static, so every activity in the process shares the selection, and it is
        // gone once the process ends.
        sSelectedFeed = feedUrl;
    }

    public static String getSelectedFeed() {
        return sSelectedFeed;
    }

    public static boolean areAllFeedsSelected() {
        // TextUtils.isEmpty treats both null and "" as meaning all feeds.
        return TextUtils.isEmpty(sSelectedFeed);
    }

    public static void share(Context context, FeedItem post) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, post.getPostTitle());
        intent.putExtra(Intent.EXTRA_TEXT, post.getPostTitle() + " " + post.getPostURL());
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
    }

    /**
     * Asks for a feed URL, filled in with prefill, and adds the feed through MainActivity.
     */
    public static void showAddFeedAlert(final Context context, String prefill) {
        // The context must be a MainActivity, because OK casts it to call addFeed. The text is
        // passed exactly as typed.
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        input.setHint(R.string.hint_feed_url);
        input.setText(prefill);

        new AlertDialog.Builder(context).setTitle(R.string.add_feed).setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity) context).addFeed(context, input.getText().toString());
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    public static void showAddFeedFailedAlert(final Context context, final String url, Exception ex) {
        String message = context.getString(R.string.add_feed_failed);
        // A non-null exception message is added after a blank line; for example, an IOException
        // "HTTP 404 for <url>" adds that line.
        if (ex != null && ex.getMessage() != null) {
            message += "\n\n" + ex.getMessage();
        }

        new AlertDialog.Builder(context).setTitle(R.string.add_feed).setMessage(message)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry reopens the input dialog filled with the URL that failed, so the
                        // user can correct it.
                        showAddFeedAlert(context, url);
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Trims the URL and adds http:// when it names no scheme.
     */
    public static String parseURL(String url) {
        String trimmed = url.trim();
        return trimmed.contains("://") ? trimmed : "http://" + trimmed;
    }

    /**
     * An OPML document with one outline for each stored subscription.
     */
    public static String generateOPML(Context context) {
        StringWriter writer = new StringWriter();
        XmlSerializer opml = Xml.newSerializer();
        try {
            opml.setOutput(writer);
            // A null standalone value leaves that attribute out of the XML declaration.
            opml.startDocument("UTF-8", null);
            opml.startTag(null, "opml").attribute(null, "version", "1.0");
            opml.startTag(null, "head").startTag(null, "title").text(context.getString(R.string.app_name))
                    .endTag(null, "title").endTag(null, "head");
            opml.startTag(null, "body");
            // Outlines follow the order of the list DBHelper returns, and each one uses the
            // subscription title for both text and title.
            for (Subscription sub : DBHelper.getInstance(context).getSubsArrayListUnsorted()) {
                opml.startTag(null, "outline").attribute(null, "text", sub.getTitle())
                        .attribute(null, "title", sub.getTitle()).attribute(null, "type", "rss")
                        .attribute(null, "xmlUrl", sub.getUrlString()).endTag(null, "outline");
            }
            opml.endTag(null, "body").endTag(null, "opml");
            opml.endDocument();
        } catch (IOException ex) {
            // The output is a StringWriter, so an IOException here is rethrown unchecked rather
            // than declared.
            throw new IllegalStateException(ex);
        }
        return writer.toString();
    }

    /**
     * The xmlUrl of each outline; none when the text is not OPML.
     */
    public static String[] parseOPML(String opml) {
        ArrayList<String> urls = new ArrayList<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(opml));
            // Any root other than opml, such as a feed or an HTML page, gives an empty array.
            if (parser.nextTag() != XmlPullParser.START_TAG || !"opml".equals(parser.getName())) {
                return new String[0];
            }
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Every start tag in the document is checked, so outlines nested under category
                // outlines are found too. An outline without an xmlUrl, such as a folder, is
                // skipped.
                String url = event == XmlPullParser.START_TAG && "outline".equals(parser.getName())
                        ? parser.getAttributeValue(null, "xmlUrl") : null;
                if (!TextUtils.isEmpty(url)) {
                    // URLs are trimmed but not passed through parseURL, and duplicates are kept.
                    urls.add(url.trim());
                }
            }
        } catch (XmlPullParserException | IOException ex) {
            // A malformed document gives an empty array, even if some URLs had already been read.
            return new String[0];
        }
        return urls.toArray(new String[urls.size()]);
    }
}

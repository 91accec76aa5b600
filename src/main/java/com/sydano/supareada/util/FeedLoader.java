/*
 * Downloads one feed in the background, parses it, and writes the result through the two content
 * providers. doInBackground opens the URL with open, which follows redirects itself. store then
 * runs parse, which hands each element inside an item or entry to readPostField and completes each
 * post in finishPost. Posts are bulk-inserted first, and the subscription row is written
 * afterwards with its unread count taken from DBHelper. Any exception is returned rather than
 * thrown, and onPostExecute passes it, or success, to the callback set beforehand.
 */
package com.sydano.supareada.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Xml;

import com.sydano.supareada.db.DBHelper;
import com.sydano.supareada.db.PostsDB;
import com.sydano.supareada.db.SubsDB;
import com.sydano.supareada.provider.PostsContentProvider;
import com.sydano.supareada.provider.SubsContentProvider;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches one RSS or Atom feed over HTTP and stores its subscription and posts through the content
 * providers. The callback hears of the result on the main thread.
 */
public class FeedLoader extends AsyncTask<String, Void, Exception> {

    public interface FeedLoaderCallback {
        void onSuccess(String url);

        /**
         * Both methods receive the URL the loader was started with, never an address it was
         * redirected to.
         */
        void onFailure(String originalUrl, Exception ex);
    }

    /**
     * The loop in open makes at most MAX_REDIRECTS + 1 requests, so up to five redirects are
     * followed.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * This one value is used for both the connect timeout and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * parseDate tries these in order and the first that parses wins. For example, "Tue, 3 Jun 2008
     * 11:05:30 +0000" matches the first, and a normalized ISO date "2008-06-03T11:05:30+0000"
     * matches the fourth.
     */
    private static final String[] DATE_FORMATS = { "EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd" };
    /**
     * Captures the first quoted src of an img tag. For example, for <img alt="x" src='a.png'>,
     * group 1 is a.png.
     */
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']",
            Pattern.CASE_INSENSITIVE);

    private final Context mContext;
    private FeedLoaderCallback mCallback;
    /**
     * Set in doInBackground and read afterwards by finishPost, store and onPostExecute. It keeps
     * the URL as given and becomes the subscription's URL and each post's feed.
     */
    private String mUrl;

    public FeedLoader(Context context) {
        // Only the application context is kept, so a task that outlives an activity does not hold
        // on to that activity.
        mContext = context.getApplicationContext();
    }

    public void setFeedLoaderCallback(FeedLoaderCallback callback) {
        mCallback = callback;
    }

    @Override
    protected Exception doInBackground(String... urls) {
        // Only the first argument is loaded, and any others are ignored.
        mUrl = urls[0];
        try {
            InputStream in = open(mUrl);
            try {
                store(in);
            } finally {
                // The stream is closed whether store finishes or throws.
                in.close();
            }
            return null;
        } catch (Exception ex) {
            // Any failure becomes the task's result and reaches onPostExecute, including an HTTP
            // status, a parse error, or a runtime exception from the database.
            return ex;
        }
    }

    @Override
    protected void onPostExecute(Exception ex) {
        // With no callback set, nothing is reported, but on success the data has already been
        // stored.
        if (mCallback == null) {
            return;
        }
        if (ex == null) {
            mCallback.onSuccess(mUrl);
        } else {
            mCallback.onFailure(mUrl, ex);
        }
    }

    // Follows redirects by hand, since HttpURLConnection does not follow one from http to https
    private static InputStream open(String url) throws IOException {
        // i = 0 is the first request and each later pass follows one redirect, so a sixth redirect
        // ends the loop with the exception below.
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            int code = conn.getResponseCode();
            String location = conn.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null) {
                url = new URL(new URL(url), location).toString();
                conn.disconnect();
            } else if (code == HttpURLConnection.HTTP_OK) {
                // The connection stays open behind the returned stream, which doInBackground
                // closes.
                return conn.getInputStream();
            } else {
                conn.disconnect();
                throw new IOException("HTTP " + code + " for " + url);
            }
        }
        throw new IOException("Too many redirects for " + url);
    }

    private void store(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // Names are matched with their prefixes (content:encoded, media:thumbnail)
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // With a null encoding, the parser detects the encoding from the XML declaration or byte
        // order mark.
        parser.setInput(in, null);
        List<ContentValues> posts = new ArrayList<>();
        // The whole document is parsed before anything is written, so a parse error stores no
        // posts at all.
        String title = parse(parser, posts);

        ContentResolver resolver = mContext.getContentResolver();
        // The posts are inserted before getSubUnreadCount is called below, so that count is taken
        // after this batch is stored.
        resolver.bulkInsert(PostsContentProvider.CONTENT_URI, posts.toArray(new ContentValues[posts.size()]));

        ContentValues sub = new ContentValues();
        sub.put(SubsDB.KEY_URL, mUrl);
        // An empty or missing feed title falls back to the feed's URL.
        sub.put(SubsDB.KEY_TITLE, TextUtils.isEmpty(title) ? mUrl : title);
        sub.put(SubsDB.KEY_UNREAD, DBHelper.getInstance(mContext).getSubUnreadCount(mUrl));
        // Under the subs provider's replace rule, a feed that is already subscribed gets this
        // title and count written over its old row.
        resolver.insert(SubsContentProvider.CONTENT_URI, sub);
    }

    /**
     * Reads an RSS (2.0 or 1.0) or Atom document into posts and returns the feed's title.
     */
    private String parse(XmlPullParser parser, List<ContentValues> posts) throws XmlPullParserException, IOException {
        // nextTag skips the XML declaration and whitespace to reach the root element, and it
        // throws if other text comes first.
        parser.nextTag();
        String root = parser.getName();
        boolean atom = "feed".equals(root);
        // RSS 2.0 has an rss root, RSS 1.0 has rdf:RDF (matched with its prefix because namespaces
        // are off), and Atom has feed.
        if (!atom && !"rss".equals(root) && !"rdf:RDF".equals(root)) {
            throw new IOException("Not an RSS or Atom feed: <" + root + ">");
        }
        String itemTag = atom ? "entry" : "item";
        String feedTitle = null;
        ContentValues post = null;

        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // The item's end tag is checked before the start-tag filter below, which would
            // otherwise skip it. This is where a collected post is finished and kept.
            if (event == XmlPullParser.END_TAG && itemTag.equals(parser.getName()) && post != null) {
                posts.add(finishPost(post));
                post = null;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // A new item start replaces any post still being collected.
            if (itemTag.equals(name)) {
                post = new ContentValues();
            } else if (post == null) {
                // Outside an item, only the first title is kept, which is normally the channel's
                // or feed's own. Later titles, such as an RSS image title, are passed over, and
                // their siblings' children are still visited.
                if ("title".equals(name) && feedTitle == null) {
                    feedTitle = readInner(parser);
                }
            } else {
                // Tags that readPostField does not handle are not consumed, so the main loop still
                // visits their children.
                readPostField(parser, name, post, atom);
            }
        }
        return feedTitle;
    }

    private void readPostField(XmlPullParser parser, String name, ContentValues post, boolean atom)
            throws XmlPullParserException, IOException {
        switch (name) {
            case "title":
                post.put(PostsDB.KEY_POST_TITLE, readInner(parser));
                break;
            case "link":
                // The rel attribute is read while the parser still sits on the start tag, before
                // readInner moves it.
                String rel = parser.getAttributeValue(null, "rel");
                // RSS links carry the URL as text. Atom links carry it in href, and only an
                // alternate link, or one without rel, is taken, so a self or enclosure link does
                // not overwrite it.
                if (!atom) {
                    post.put(PostsDB.KEY_URL, readInner(parser));
                } else if (rel == null || "alternate".equals(rel)) {
                    post.put(PostsDB.KEY_URL, parser.getAttributeValue(null, "href"));
                }
                break;
            case "guid":
            // Both the RSS guid and the Atom id are stored under KEY_ID.
            case "id":
                post.put(PostsDB.KEY_ID, readInner(parser));
                break;
            case "description":
            case "summary":
                post.put(PostsDB.KEY_POST_EXCERPT, readInner(parser));
                break;
            // content:encoded is matched with its prefix. Atom content may be escaped HTML or
            // nested xhtml, and readInner returns either one as markup.
            case "content:encoded":
            case "content":
                post.put(PostsDB.KEY_POST_CONTENT, readInner(parser));
                break;
            case "pubDate":
            case "published":
            case "dc:date":
                // These overwrite any date set earlier, including one from updated. A date that
                // parseDate cannot read is stored as null, and finishPost later fills it.
                post.put(PostsDB.KEY_POST_TIMESTAMP, parseDate(readInner(parser)));
                break;
            case "updated":
                // updated only sets the timestamp when no date has been set yet, so a published
                // date that comes later still overwrites it.
                Long updated = parseDate(readInner(parser));
                if (!post.containsKey(PostsDB.KEY_POST_TIMESTAMP)) {
                    post.put(PostsDB.KEY_POST_TIMESTAMP, updated);
                }
                break;
            case "enclosure":
                // Only an image enclosure counts, and it overwrites any image URL set before. A
                // media thumbnail or media content only fills an empty image URL.
                String type = parser.getAttributeValue(null, "type");
                if (type != null && type.startsWith("image")) {
                    post.put(PostsDB.KEY_POST_FEATURE_IMAGE_URL, parser.getAttributeValue(null, "url"));
                }
                break;
            case "media:thumbnail":
            case "media:content":
                if (!post.containsKey(PostsDB.KEY_POST_FEATURE_IMAGE_URL)) {
                    post.put(PostsDB.KEY_POST_FEATURE_IMAGE_URL, parser.getAttributeValue(null, "url"));
                }
                break;
        }
    }

    private ContentValues finishPost(ContentValues post) {
        // Every post is written with read set to 0. Whether a post that is already stored keeps
        // its own read state depends on the posts provider's conflict rule.
        post.put(PostsDB.KEY_FEED, mUrl);
        post.put(PostsDB.KEY_POST_READ, 0);
        // The id and the URL fill each other in: a post with only a link uses it as its id, and
        // one with only a guid uses the guid as its URL. With neither, both stay null.
        if (post.getAsString(PostsDB.KEY_ID) == null) {
            post.put(PostsDB.KEY_ID, post.getAsString(PostsDB.KEY_URL));
        }
        if (post.getAsString(PostsDB.KEY_URL) == null) {
            post.put(PostsDB.KEY_URL, post.getAsString(PostsDB.KEY_ID));
        }
        if (post.getAsString(PostsDB.KEY_POST_TITLE) == null) {
            post.put(PostsDB.KEY_POST_TITLE, "");
        }
        // Without content, the excerpt is copied into content. Either one is then searched for an
        // img src when the feed's own elements gave no image URL; for example, "<p><img
        // src="a.jpg"></p>" yields a.jpg.
        String content = post.getAsString(PostsDB.KEY_POST_CONTENT);
        if (content == null) {
            content = post.getAsString(PostsDB.KEY_POST_EXCERPT);
            post.put(PostsDB.KEY_POST_CONTENT, content);
        }
        Matcher img = IMG_SRC.matcher(content == null ? "" : content);
        if (post.getAsString(PostsDB.KEY_POST_FEATURE_IMAGE_URL) == null && img.find()) {
            post.put(PostsDB.KEY_POST_FEATURE_IMAGE_URL, img.group(1));
        }
        // A post with no readable date gets the current time, in milliseconds.
        if (post.getAsLong(PostsDB.KEY_POST_TIMESTAMP) == null) {
            post.put(PostsDB.KEY_POST_TIMESTAMP, System.currentTimeMillis());
        }
        return post;
    }

    /**
     * Reads an element's content as text, keeping any markup nested in it (HTML in RSS is escaped
     * text, Atom's xhtml content is nested elements).
     */
    private static String readInner(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Starts just after the element's start tag, at depth 1, and returns once the matching end
        // tag is consumed. The parser is left on that end tag, which is the one parse sees next.
        StringBuilder sb = new StringBuilder();
        for (int depth = 1; depth > 0; ) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
                sb.append('<').append(parser.getName());
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    sb.append(' ').append(parser.getAttributeName(i)).append("=\"")
                            .append(TextUtils.htmlEncode(parser.getAttributeValue(i))).append('"');
                }
                sb.append('>');
            } else if (event == XmlPullParser.END_TAG && --depth > 0) {
                sb.append("</").append(parser.getName()).append('>');
            } else if (event == XmlPullParser.TEXT) {
                // Text directly in the element is kept as the parser gave it, which for RSS is
                // already unescaped HTML. Text inside nested elements is escaped again because
                // those elements are being rebuilt as markup, so "a &lt; b" inside an xhtml div
                // stays "a &lt; b".
                sb.append(depth > 1 ? TextUtils.htmlEncode(parser.getText()) : parser.getText());
            }
        }
        // An element with no text gives an empty string, never null.
        return sb.toString().trim();
    }

    // RFC 822 dates of RSS and ISO 8601 dates of Atom, in milliseconds; null when none fits
    private static Long parseDate(String date) {
        // For example, "2008-06-03T11:05:30.123+02:00" loses ".123" and then "+02:00" becomes
        // "+0200", which fits "yyyy-MM-dd'T'HH:mm:ssZ". A trailing "Z" becomes "+0000" before that
        // step.
        String normalized = date.trim().replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+0000")
                .replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String format : DATE_FORMATS) {
            try {
                // Locale.US lets English day and month names parse on any device. parse accepts
                // trailing text, so order matters: the date-only format comes last, or it would
                // match full ISO dates and drop their time.
                return new SimpleDateFormat(format, Locale.US).parse(normalized).getTime();
            } catch (ParseException ignored) {
                // try the next format
            }
        }
        return null;
    }
}

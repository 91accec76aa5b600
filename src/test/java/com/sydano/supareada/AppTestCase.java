/*
 * Base class for the app's Robolectric tests. Before each test it starts a private loopback HTTP
 * server on a free port. After each test it stops the server, clears the selected feed, closes and
 * drops the DBHelper singleton, and deletes the app's database. Subclasses build feed URLs from
 * base and add feeds with subscribe. They call waitFor to pump the main looper until background
 * loading has finished. The remaining helpers read views, dialogs, started intents and the
 * clipboard through Robolectric's shadows. The requests counter and the failing flag are shared
 * between the test thread and the server's thread.
 */
package com.sydano.supareada;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sydano.supareada.db.DBHelper;
import com.sydano.supareada.util.FeedLoader;
import com.sydano.supareada.util.FeedUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves the feeds in src/test/resources on the loopback address (/rss, /atom, /opml; /flaky is
 * /rss unless failing; /page is HTML; anything else answers 500) and gives every test a fresh
 * database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected final Context context = RuntimeEnvironment.getApplication();
    /**
     * Counts every request the handler takes, whatever its path, so a test can compare two
     * readings to prove that nothing was fetched in between.
     */
    protected final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile because the test thread writes it while the server's thread reads it in the
     * handler. It starts true, so /flaky is not mapped to /rss until a test clears it.
     */
    protected volatile boolean failing = true;
    protected String base;
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port, so tests never collide on a fixed one. A
        // backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        // The port is read back only after binding, since 0 was requested.
        base = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
        // The "/" context matches every request path, so this one handler answers all of them.
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                String path = exchange.getRequestURI().getPath();
                // /page gives HTML that is not a feed. Every other path goes to resource, except
                // that /flaky is read as /rss once failing is false.
                String body = path.equals("/page") ? "<html><body>No feed</body></html>"
                        : resource(path.equals("/flaky") && !failing ? "/rss" : path);
                // A missing resource gives a null body, which becomes an empty byte array so that
                // write below still works.
                byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
                // A length of -1 tells HttpServer there is no body, while 0 would mean a chunked
                // body. A 500 therefore goes out empty, and so would a 200 for an empty resource
                // file.
                exchange.sendResponseHeaders(body == null ? 500 : 200, bytes.length == 0 ? -1 : bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                // Closing the body stream completes the exchange; without it the client would wait
                // for more data.
                out.close();
            }
        });
        server.start();
    }

    @After
    public void resetApp() throws Exception {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
        // The selected feed is static state in FeedUtils, so it is cleared to keep the next test
        // from inheriting it.
        FeedUtils.setSelectedFeed(null);
        // The singleton is reached through its private static field mInstance by reflection. It is
        // closed and set to null so no open connection to the deleted database carries into the
        // next test.
        Field instance = DBHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        DBHelper db = (DBHelper) instance.get(null);
        if (db != null) {
            db.close();
        }
        instance.set(null, null);
        // Deletes the "supareada" database only after the helper is closed.
        context.deleteDatabase("supareada");
    }

    /** A file of src/test/resources (/rss is rss.xml) with {base} set to the server; null if none. */
    protected String resource(String path) throws IOException {
        // Only single-segment paths map to a classpath resource: "/rss" opens "/rss.xml", while
        // "/a/b" has a second slash and gets null, and so a 500 from the handler.
        InputStream in = path.indexOf('/', 1) < 0 ? AppTestCase.class.getResourceAsStream(path + ".xml") : null;
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, which ends the loop.
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        in.close();
        // Decodes the bytes as UTF-8 and replaces each {base}, so a served file such as the OPML
        // can point at feeds on this same server.
        return out.toString("UTF-8").replace("{base}", base);
    }

    protected void idle() {
        // Runs the tasks queued on the paused main looper, where results posted back from loader
        // threads arrive.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while loaders work on their threads. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // Allows at most 500 rounds of 20 ms, about ten seconds, before failing. The condition is
        // checked right after each idle, and any exception it throws reaches the test.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Stores a feed the way the app adds one: through FeedLoader. */
    protected void subscribe(String path) throws Exception {
        // A one-element array lets the anonymous callback store its result where waitFor's lambda
        // can poll it.
        final String[] result = new String[1];
        FeedLoader loader = new FeedLoader(context);
        loader.setFeedLoaderCallback(new FeedLoader.FeedLoaderCallback() {
            @Override
            public void onSuccess(String url) {
                result[0] = url;
            }

            @Override
            public void onFailure(String originalUrl, Exception ex) {
                result[0] = "failed: " + ex;
            }
        });
        loader.execute(base + path);
        waitFor(() -> result[0] != null);
        // A success has to report exactly the URL requested. A failure stores "failed: " plus the
        // exception, which never matches, so fail reports the error.
        if (!result[0].equals(base + path)) {
            fail(result[0]);
        }
    }

    protected void setPref(String key, boolean value) {
        // commit writes synchronously, so the value is stored before an activity started
        // afterwards reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    /** The post list of MainActivity (the sidebar's list has the same id). */
    protected ListView postList(Activity activity) {
        // Searching inside R.id.swipe first skips the sidebar's list, which carries the same
        // list_view id.
        return (ListView) activity.findViewById(R.id.swipe).findViewById(R.id.list_view);
    }

    /** Whether the post list is the page shown (findViewById(R.id.list_view) may find the sidebar's). */
    protected boolean postsShown(Activity activity) {
        return postList(activity).getVisibility() == View.VISIBLE;
    }

    protected ListView sidebarList(FragmentActivity activity) {
        // The sidebar is the fragment placed in R.id.slide_layout, and its list is found inside
        // that fragment's view.
        return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.slide_layout).getView()
                .findViewById(R.id.list_view);
    }

    /** A row as the list's adapter draws it. */
    protected View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row from its current data on each
        // call, whatever the ListView has laid out so far.
        return list.getAdapter().getView(position, null, list);
    }

    protected boolean isShown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected String dialogMessage() {
        // android.R.id.message is the platform's message TextView in an alert dialog.
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    protected Intent nextStartedActivity() {
        // Each call takes the next queued started intent off Robolectric's queue and returns null
        // once the queue is empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected String clipboardText() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads only the first item of the primary clip; with nothing copied, getPrimaryClip
        // returns null and this throws.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T findFirst(View root, Class<T> type) {
        // A depth-first, pre-order search: the root is checked before its children, and null comes
        // back when no view matches.
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findFirst(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

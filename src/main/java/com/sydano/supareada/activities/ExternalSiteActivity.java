/*
 * Displays a feed post's original web page in a WebView, loading the URL of a FeedItem passed in
 * the launching intent under the key "FeedItem". If that extra is missing, onCreate sends an
 * analytics event, shows a toast and finishes before any view setup. Once the page is loading, the
 * action-bar menu can reload the post URL, share the post through FeedUtils, copy its URL to the
 * clipboard or close the screen. The share and copy actions send analytics events labelled "web".
 */
package com.sydano.supareada.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sydano.supareada.R;
import com.sydano.supareada.SupaReada;
import com.sydano.supareada.model.FeedItem;
import com.sydano.supareada.util.FeedUtils;

public class ExternalSiteActivity extends AppCompatActivity {

    private WebView wvPostExternal;
    /**
     * Set once in onCreate; the menu handlers read it to reload, share and copy the URL.
     */
    private FeedItem post;
    private Context mContext;
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_site);
        mContext = this;

        SupaReada app = (SupaReada) getApplication();
        tracker = app.getDefaultTracker();

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // PostActivity's read-more action puts the whole FeedItem under this key.
        post = (FeedItem) getIntent().getSerializableExtra("FeedItem");
        if (post == null) {
            tracker.send(new HitBuilders.EventBuilder().setCategory("EVENT").setAction("browser")
                    .setLabel("failedToLoadPost").build());
            Toast.makeText(getBaseContext(), "An error occurred retrieving the post",
                    Toast.LENGTH_LONG).show();
            // finish() only schedules closing, so the return is needed to keep the code below from
            // using the null post.
            finish();
            return;
        }

        wvPostExternal = findViewById(R.id.webView1);
        wvPostExternal.setWebChromeClient(new WebChromeClient());
        WebSettings settings = wvPostExternal.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // With a WebViewClient set, links tapped in the page load inside this WebView instead of
        // being handed to another app.
        wvPostExternal.setWebViewClient(new WebViewClient());
        wvPostExternal.loadUrl(post.getPostURL());

        setTitle(post.getPostTitle());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_external_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_refresh:
                // Reloads the post's original URL, not whatever page the user may have navigated
                // to since.
                wvPostExternal.loadUrl(post.getPostURL());
                break;

            case R.id.action_share:
                tracker.send(new HitBuilders.EventBuilder().setCategory("BTN").setAction("share")
                        .setLabel("web").build());
                FeedUtils.share(mContext, post);
                break;

            case R.id.action_copy_url:
                tracker.send(new HitBuilders.EventBuilder().setCategory("BTN").setAction("copyUrl")
                        .setLabel("web").build());
                ClipboardManager clipboard =
                        (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Only the URL is copied as plain text; the clip's label is not part of the copied
                // content.
                ClipData clip = ClipData.newPlainText("label", post.getPostURL());
                clipboard.setPrimaryClip(clip);

                Toast.makeText(mContext, getString(R.string.url_copied_to_clipboard),
                        Toast.LENGTH_LONG).show();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }
}

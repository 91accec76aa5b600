/*
 * Shows the stored content of one post inside a styled HTML page in a WebView. The post is loaded
 * through DBHelper by the id in the "postId" intent extra; if no row matches, a toast is shown and
 * the activity finishes. Resource colors are turned into CSS hex strings and written into an
 * inline stylesheet around the post's HTML. The menu shares the post, copies its URL, or opens
 * ExternalSiteActivity with the whole FeedItem to read the original page, sending an analytics
 * event labelled "internal" for each.
 */
package com.sydano.supareada.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sydano.supareada.R;
import com.sydano.supareada.SupaReada;
import com.sydano.supareada.db.DBHelper;
import com.sydano.supareada.model.FeedItem;
import com.sydano.supareada.util.FeedUtils;

public class PostActivity extends AppCompatActivity {

    private FeedItem post;
    private Context mContext;
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);
        mContext = this;

        SupaReada app = (SupaReada) getApplication();
        tracker = app.getDefaultTracker();

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String postId = getIntent().getStringExtra("postId");
        // getPostById returns null when no stored post has this id.
        post = DBHelper.getInstance(mContext).getPostById(postId);

        if (post == null) {
            Toast.makeText(getBaseContext(), "An error occurred retrieving the post", Toast.LENGTH_LONG).show();
            // The return keeps the rest of onCreate from dereferencing the null post after
            // finish().
            finish();
            return;
        }

        String mime = "text/html";
        String encoding = "UTF-8";

        // getColor returns an ARGB int; masking off the alpha byte keeps the value positive and at
        // most six hex digits, e.g. 0xFF123456 becomes 0x123456 and formats as #123456.
        int textColorInt = ContextCompat.getColor(mContext, R.color.grey) & 0x00ffffff;
        // %06x pads with zeros and prints lowercase, so 0x0000FF gives #0000ff.
        final String textColor = String.format("#%06x", textColorInt);

        int linkColorInt = ContextCompat.getColor(mContext, R.color.link_colour) & 0x00ffffff;
        final String linkColor = String.format("#%06x", linkColorInt);

        String content = post.getPostContent();

        // The post content is inserted as raw HTML into the body; the max-width rules shrink wide
        // images and iframes to the screen width, and overflow-x hidden stops sideways scrolling.
        String html = "<!DOCTYPE HTML><html><head><style>" +
                "body, html { font-family: 'sans-serif'; font-size:14px; color:" + textColor + "; overflow-x:hidden;}" +
                "iframe {max-width: 100%; width:auto; height: auto;}" +
                "img {max-width:100%; height:auto;}" +
                "a {color:" + linkColor + ";}" +
                "</style></head><body>" +
                content +
                "</body></html>";

        WebView webView = findViewById(R.id.post_content);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Using the post URL as base URL lets relative links and image paths in the content
        // resolve against the post's own site.
        webView.loadDataWithBaseURL(post.getPostURL(), html, mime, encoding, "");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        setTitle(post.getPostTitle());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_post_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_share:
                tracker.send(new HitBuilders.EventBuilder().setCategory("BTN").setAction("share")
                        .setLabel("internal").build());
                FeedUtils.share(mContext, post);
                break;

            case R.id.action_copy_url:
                tracker.send(new HitBuilders.EventBuilder().setCategory("BTN").setAction("copyUrl")
                        .setLabel("internal").build());
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", post.getPostURL());
                clipboard.setPrimaryClip(clip);

                Toast.makeText(mContext, getString(R.string.url_copied_to_clipboard),
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.action_read_more:
                tracker.send(new HitBuilders.EventBuilder().setCategory("BTN")
                        .setAction("viewInBrowser").setLabel("internal").build());
                Intent i = new Intent(getBaseContext(), ExternalSiteActivity.class);
                // ExternalSiteActivity reads this back with getSerializableExtra under the same
                // key.
                i.putExtra("FeedItem", post);
                startActivity(i);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }
}

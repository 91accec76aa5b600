/*
 * Shows feed posts from the local database, either for one subscription or for all of them, with a
 * sliding side menu, pull-to-refresh and page-by-page loading as the list scrolls. displayFeed
 * records the selection and picks the subscriptions and the title. It then calls loadFeedItems,
 * which reads ten posts at a time on a worker thread, appends one marker row and hands a full
 * replacement list back on the main thread. refreshFeeds downloads the selected feed or all feeds
 * through FeedMultiLoader, drives a progress page, then calls displayFeed again. FeedAdapter draws
 * posts and marker rows, and its buttons mark posts read or unread, share, open, copy a link or
 * remove a subscription, recording read changes in an in-memory cache so rows update before any
 * reload. One of four pages (list, progress, no feeds, loading error) is made visible at a time
 * through showView.
 */
package com.sydano.supareada.activities;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.kobakei.ratethisapp.RateThisApp;
import com.sydano.supareada.R;
import com.sydano.supareada.SupaReada;
import com.sydano.supareada.db.DBHelper;
import com.sydano.supareada.fragments.SidebarFragment;
import com.sydano.supareada.holders.PostHolder;
import com.sydano.supareada.model.FeedItem;
import com.sydano.supareada.model.Subscription;
import com.sydano.supareada.provider.PostsContentProvider;
import com.sydano.supareada.provider.SubsContentProvider;
import com.sydano.supareada.util.EndlessScrollListener;
import com.sydano.supareada.util.FeedLoader;
import com.sydano.supareada.util.FeedMultiLoader;
import com.sydano.supareada.util.FeedUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Every callback that replaces mFeedItems is posted to the main thread, so the list and its
 * adapter are changed from one thread.
 */
public class MainActivity extends AppCompatActivity {
	private Context mContext;

	private ListView mListView;
	/**
	 * Replaced by a new FeedAdapter when a reload scrolls to the top, but always built over
	 * mFeedItems, so refilling that list and notifying is enough to update the rows.
	 */
	private ArrayAdapter<FeedItem> mAdapter;
	/**
	 * Backing list of the adapter; callbacks clear and refill it in place rather than assigning a
	 * new list, since the adapter holds this same instance.
	 */
	private ArrayList<FeedItem> mFeedItems;
	/**
	 * Subscriptions of the current selection: one entry for a single feed, all rows for all feeds;
	 * used to look up feed titles for each row.
	 */
	private ArrayList<Subscription> mSubs = new ArrayList<>();
	/**
	 * Post id to read state changed during the current display, checked before the post's own flag
	 * so a toggle shows at once; cleared each time displayFeed runs.
	 */
	private HashMap<String, Boolean> readCache = new HashMap<>();

	private SlidingMenu menu;
	private ProgressBar mProgressBarIndeterminate;
	private ProgressBar mProgressBarHorizontal;
	private LinearLayout mPageProgressBar;
	private RelativeLayout mPageNoFeeds;
	private RelativeLayout mPageErrorLoading;
	private TextView mProgressBarText;
	private TextView mProgressBarProgressText;
	private SwipeRefreshLayout mSwipe;

	private Picasso mPicasso;
	private EndlessScrollListener mScrollListener;

	/**
	 * Read in onCreate and again in onResume, so a setting changed in another screen applies when
	 * this one returns.
	 */
	private boolean mPrefStartupRefresh;
	private boolean mPrefShowImages;
	private boolean mPrefShortExcerpt;
	private boolean mPrefTimestamps;

	/**
	 * Receives a complete list, posts plus one trailing marker row, on the main thread; callers
	 * replace the contents of mFeedItems with it.
	 */
	public interface OnTaskCompleted {
		public void onTaskCompleted(ArrayList<FeedItem> feedItems);
	}

	/**
	 * Alpha for rows of posts already read; unread rows use full opacity.
	 */
	private final float POST_TRANSPARENT = 0.4f;
	private final float POST_VISIBLE = 1.0f;
	/**
	 * Maximum length of each option in the more-options dialog, ellipsis included; a 50-character
	 * label becomes its first 32 characters plus three dots.
	 */
	private final int OPTION_CHAR_LIMIT = 35;

	private Tracker tracker;

	/**
	 * Builds the views and the first scroll listener, then downloads fresh posts when the
	 * startup-refresh preference is on, or otherwise just shows all feeds from the database.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mContext = this;

		// Attempt to show rate app prompt
		RateThisApp.onStart(this);
		RateThisApp.showRateDialogIfNeeded(this);

		// Setup ActionBar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);

		// Obtain the shared Tracker instance.
		SupaReada application = (SupaReada) getApplication();
		tracker = application.getDefaultTracker();

		// Created before the adapter so the adapter wraps this exact list.
		mFeedItems = new ArrayList<FeedItem>();

		// Get updated global preference values
		mPrefStartupRefresh = FeedUtils.isStartupRefreshEnabled(mContext);
		mPrefShowImages = FeedUtils.isPostImageEnabled(mContext);
		mPrefShortExcerpt = FeedUtils.isShortExcerptEnabled(mContext);
		mPrefTimestamps = FeedUtils.isTimestampVisible(mContext);

		// configure the SlidingMenu
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setFadeDegree(0.35f);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		menu.setMenu(R.layout.activity_slide_menu);

		getSupportFragmentManager().beginTransaction().replace(R.id.slide_layout, new SidebarFragment()).commit();

		mProgressBarIndeterminate = findViewById(R.id.progress_bar_indeterminate);
		mProgressBarHorizontal = findViewById(R.id.progress_bar_horizontal);

		mPageProgressBar = findViewById(R.id.layout_loading);
		mProgressBarText = findViewById(R.id.progress_bar_text);
		mProgressBarProgressText = findViewById(R.id.progress_bar_progress_text);
		mSwipe = findViewById(R.id.swipe);
		mPageNoFeeds = findViewById(R.id.layout_no_feeds);
		mPageErrorLoading = findViewById(R.id.layout_error_loading);
		View btnErrorLoading = mPageErrorLoading.findViewById(R.id.btn_loading_error);

		btnErrorLoading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshFeeds();
			}
		});

		// Image failures go to analytics with the root-cause message as the action and the image
		// URL as the label; an exception without a stack trace is not sent.
		mPicasso = new Picasso.Builder(mContext).listener(new Picasso.Listener() {
			@Override
			public void onImageLoadFailed(Picasso picasso, Uri uri, Exception error) {
				StackTraceElement[] stackTrace = error.getStackTrace();

				if (stackTrace.length > 0) {
					String rootCause = ExceptionUtils.getRootCauseMessage(error);
					tracker.send(new HitBuilders.EventBuilder().setCategory("IMAGE_FAILED").setAction(rootCause)
							.setLabel(uri.toString()).build());
				}
			}
		}).build();

		mListView = findViewById(R.id.list_view);
		mSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshFeeds();
			}
		});

		// Create an adapter
		mAdapter = new FeedAdapter(mContext, 0, mFeedItems);
		// Create listener for dynamic loading
		mScrollListener = new EndlessScrollListener() {
			// Each request for more rows rebuilds the whole list from the current row count and
			// replaces mFeedItems; this instance is swapped for a new one once displayFeed's first
			// load completes.
			@Override
			public boolean onLoadMore(int page, final int totalItemsCount) {

				loadFeedItems(totalItemsCount, new OnTaskCompleted() {
					@Override
					public void onTaskCompleted(ArrayList<FeedItem> feedItems) {
						mFeedItems.clear();
						mFeedItems.addAll(feedItems);
						mAdapter.notifyDataSetChanged();
					}
				});

				return true;
			}
		};
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(mScrollListener);

		// Both branches end in displayFeed, directly or after the download; a null feed means all
		// feeds.
		if (mPrefStartupRefresh) {
			refreshFeeds();
		} else {
			displayFeed(null, true, true);
		}
	}

	/**
	 * Returns to the all-feeds view only when the intent's flags are exactly
	 * FLAG_ACTIVITY_CLEAR_TOP; any other flag combination leaves the current view.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (intent.getFlags() == Intent.FLAG_ACTIVITY_CLEAR_TOP) {
			displayFeed(null, true, true);
		}
	}

	/**
	 * Redraws the visible rows after re-reading the preferences, so image, excerpt and timestamp
	 * settings apply without reloading posts.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Refresh preferences
		mPrefStartupRefresh = FeedUtils.isStartupRefreshEnabled(mContext);
		mPrefShowImages = FeedUtils.isPostImageEnabled(mContext);
		mPrefShortExcerpt = FeedUtils.isShortExcerptEnabled(mContext);
		mPrefTimestamps = FeedUtils.isTimestampVisible(mContext);

		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Asks for confirmation first; MainActivity.super is needed inside the listener because a
	 * plain super would refer to the anonymous class, not the activity.
	 */
	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this).setMessage("Are you sure you want to exit?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.super.onBackPressed();
					}
				}).setNegativeButton("No", null).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * The home button, given a menu icon in onCreate, opens or closes the sliding menu instead of
	 * navigating up.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			menu.toggle();
			return true;
		case R.id.action_refresh:
			// Forced refresh and reset to page 1
			refreshFeeds();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Downloads a new feed behind a non-cancelable dialog that both callbacks dismiss. On success
	 * it shows the feed under the URL the loader reports; on failure the alert names the typed
	 * URL. A null or empty URL goes straight to the failure alert with an empty name.
	 */
	public void addFeed(final Context context, final String feedUrl) {

		if (feedUrl != null && !feedUrl.isEmpty()) {
			FeedLoader feedLoader = new FeedLoader(context);
			final ProgressDialog progressDialog = new ProgressDialog(context);

			progressDialog.setMessage(context.getResources().getString(R.string.loading));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();

			feedLoader.setFeedLoaderCallback(new FeedLoader.FeedLoaderCallback() {
				@Override
				public void onSuccess(String url) {
					tracker.send(new HitBuilders.EventBuilder().setCategory("EVENT").setAction("AddFeedSucceeded")
							.setLabel(url).build());
					progressDialog.dismiss();
					displayFeed(url, true, true);
				}

				@Override
				public void onFailure(String originalUrl, Exception ex) {
					tracker.send(new HitBuilders.EventBuilder().setCategory("EVENT").setAction("AddFeedFailed")
							.setLabel(originalUrl).build());
					progressDialog.dismiss();
					FeedUtils.showAddFeedFailedAlert(context, feedUrl, ex);
				}
			});
			feedLoader.execute(FeedUtils.parseURL(feedUrl));
		} else {
			FeedUtils.showAddFeedFailedAlert(context, "", null);
		}
	}

	/**
	 * Shows one feed when feedUrl is non-empty, otherwise all feeds. showContent closes the
	 * sliding menu once posts are in place, and scrollToTop installs a new adapter so the list
	 * returns to its first row. With no subscriptions it shows the no-feeds page and loads
	 * nothing.
	 */
	public void displayFeed(String feedUrl, final boolean showContent, final boolean scrollToTop) {

		// Empty the post cache
		readCache.clear();

		// Update global so it can be accessed in other threads (e.g. the loadFeedItems worker thread)
		FeedUtils.setSelectedFeed(feedUrl);
		// The list becomes visible at once and is filled later when the worker calls back; that
		// callback changes no page visibility, so a page a caller shows afterwards stays on
		// screen.
		showView(mListView);

		if (feedUrl != null && !feedUrl.isEmpty()) {
			// One specific feed
			Subscription sub = DBHelper.getInstance(mContext).getSub(feedUrl);
			mSubs.clear();
			mSubs.add(sub);
			setTitle(sub.getTitle());
		} else {
			// All feeds
			mSubs.clear();
			mSubs.addAll(DBHelper.getInstance(mContext).getSubsArrayListUnsorted());

			if (mSubs == null || mSubs.size() <= 0) {
				setTitle(R.string.app_name);
				showView(mPageNoFeeds);

				if (showContent) {
					menu.showContent();
				}
				return;
			} else {
				setTitle(R.string.all_posts);
			}
		}

		// Offset 0 starts a fresh list of at most ten posts plus one marker row; a feed with four
		// posts gives five rows ending in the end marker.
		loadFeedItems(0, new OnTaskCompleted() {
			@Override
			public void onTaskCompleted(ArrayList<FeedItem> feedItems) {
				mFeedItems.clear();
				mFeedItems.addAll(feedItems);

				if (scrollToTop) {
					// Force adapter to flush and values to scroll to top
					mAdapter = new FeedAdapter(mContext, 0, mFeedItems);
					mListView.setAdapter(mAdapter);
				} else {
					mAdapter.notifyDataSetChanged();
				}

				// Recreate listener for dynamic loading
				mScrollListener = new EndlessScrollListener() {
					@Override
					public boolean onLoadMore(int page, final int totalItemsCount) {

						// The listener's row count includes the trailing marker, which
						// loadFeedItems drops before appending the next page.
						loadFeedItems(totalItemsCount, new OnTaskCompleted() {
							@Override
							public void onTaskCompleted(ArrayList<FeedItem> feedItems) {
								mFeedItems.clear();
								mFeedItems.addAll(feedItems);
								mAdapter.notifyDataSetChanged();
							}
						});

						return true;
					}
				};
				mListView.setOnScrollListener(mScrollListener);

				if (showContent) {
					menu.showContent();
				}
			}
		});
	}

	// Loads posts on a worker thread and calls back on the main thread
	public void loadFeedItems(final int totalItemCount, final OnTaskCompleted callback) {
		// Copied here on the main thread, so the worker never reads the list while it changes
		final ArrayList<FeedItem> shownItems = new ArrayList<FeedItem>(mFeedItems);

		// Database reads run off the main thread; the result is posted through a Handler on the
		// main looper so the callback may touch views and mFeedItems.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<FeedItem> feedItems = new ArrayList<FeedItem>();

				// Any later page assumes mFeedItems ends with exactly one marker row, which every
				// previous call appended.
				if (totalItemCount > 0) {
					// Drop the last item in the list as it is either a previous footer or no more to read entry
					feedItems.addAll(shownItems.subList(0, shownItems.size() - 1));
				}

				String selFeed = FeedUtils.getSelectedFeed();

				// The single-feed branch calls the all-posts query and the all-feeds branch the
				// unread-posts query; both receive the number of posts already kept and 10, the
				// page size the footer test below relies on.
				if (selFeed != null && !selFeed.isEmpty()) {
					// Specific feed
					feedItems.addAll(DBHelper.getInstance(mContext).getAllPostsForFeedsArrayList(new String[] { selFeed },
							feedItems.size(), 10));
				} else {
					// All feeds
					feedItems.addAll(DBHelper.getInstance(mContext).getUnreadPostsForFeedsArrayList(null, feedItems.size(), 10));
				}

				// A full page came back: add a "more" footer, otherwise an end marker
				if (feedItems.size() - (totalItemCount - 1) >= 10 && feedItems.size() >= 10) {
					// A footer needs at least ten new posts and at least ten rows overall. First
					// page, count 0: ten posts give 10 - (-1) = 11, so a footer; nine give 10,
					// passing the first test but failing the second, so an end marker. Later page
					// with 11 rows shown: ten kept plus ten new makes 20, and 20 - 10 = 10 gives a
					// footer; four new make 14 - 10 = 4, an end marker.
					feedItems.add(new FeedItem("-1", null, null, null, "-1", null, null, null, 0));
				} else {
					// getView draws this row as the end divider with no click action.
					feedItems.add(new FeedItem("-2", null, null, null, "-2", null, null, null, 0));
				}

				// Callback in main thread
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.onTaskCompleted(feedItems);
					}
				});
			}
		}).start();
	}

	/**
	 * Clears the shown posts, switches to the progress page and downloads the selected feed, or
	 * every subscription when none is selected, then redisplays from the database. With no
	 * subscriptions it falls back to displayFeed, which shows the no-feeds page.
	 */
	public void refreshFeeds() {
		mFeedItems.clear();

		// The swipe spinner stops straight away because the progress page takes over as the
		// indicator.
		mSwipe.setRefreshing(false);
		showView(mPageProgressBar);
		menu.showContent();

		String[] feedUrls = null;
		String selectedFeed = FeedUtils.getSelectedFeed();

		if (selectedFeed != null) {
			// Specific feed refresh
			feedUrls = new String[] { selectedFeed };
		} else {
			// All feeds by default
			feedUrls = DBHelper.getInstance(mContext).getSubUrlsUnsorted();

			if (feedUrls == null || feedUrls.length <= 0) {
				// Refresh called before feeds exist in database
				displayFeed(null, true, true);
				return;
			}
		}

		// Make variable final for later callback in handler
		final String[] finalFeedUrls = feedUrls;

		// All four callbacks change views, so FeedMultiLoader has to deliver them on the main
		// thread.
		FeedMultiLoader.loadFeeds(mContext, feedUrls, new FeedMultiLoader.ProcessingCallback() {
			@Override
			public void onStart() {
				showView(mPageProgressBar);

				// One URL shows only an indeterminate spinner; several URLs show a bar counting
				// finished feeds against the total, starting at 0/N.
				if (finalFeedUrls.length == 1) {
					mProgressBarIndeterminate.setVisibility(View.VISIBLE);
					mProgressBarText.setVisibility(View.GONE);
					mProgressBarProgressText.setVisibility(View.GONE);
					mProgressBarHorizontal.setVisibility(View.GONE);
				} else {
					mProgressBarIndeterminate.setVisibility(View.GONE);
					mProgressBarText.setVisibility(View.VISIBLE);
					mProgressBarProgressText.setVisibility(View.VISIBLE);
					mProgressBarHorizontal.setVisibility(View.VISIBLE);
				}

				mProgressBarHorizontal.setProgress(0);
				mProgressBarHorizontal.setMax(finalFeedUrls.length);
				mProgressBarProgressText.setText(mProgressBarHorizontal.getProgress() + "/" + finalFeedUrls.length);
			}

			@Override
			public void onIncrement(int index) {
				// The bar's maximum is the number of feeds, so index 3 of 8 shows 3/8 and a bar
				// three-eighths full.
				mProgressBarHorizontal.setProgress(index);
				mProgressBarProgressText.setText(index + "/" + finalFeedUrls.length);
			}

			@Override
			public void onSuccess() {
				// Reset so the next refresh's bar starts empty.
				mProgressBarHorizontal.setProgress(0);

				if (finalFeedUrls.length == 1) {
					// Success and failure both redisplay the same selection from the database;
					// a failure then shows the error page over it, whose button retries.
					// showContent is false because refreshFeeds already closed the menu.
					displayFeed(finalFeedUrls[0], false, true);
				} else {
					displayFeed(null, false, true);
				}
			}

			@Override
			public void onFailure() {
				mProgressBarHorizontal.setProgress(0);

				if (finalFeedUrls.length == 1) {
					displayFeed(finalFeedUrls[0], false, true);
				} else {
					displayFeed(null, false, true);
				}
				// Must come after displayFeed, which makes the list or no-feeds page visible
				// synchronously; this line then hides that page again.
				showView(mPageErrorLoading);
			}
		});
	}

	/**
	 * Hides all four pages and then shows the one given, so exactly one of them is visible
	 * whenever pageV is one of the four.
	 */
	private void showView(View pageV) {
		mPageErrorLoading.setVisibility(View.GONE);
		mPageNoFeeds.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mPageProgressBar.setVisibility(View.GONE);

		pageV.setVisibility(View.VISIBLE);
	}

	/**
	 * A cached value wins over the post's stored flag; a post without an id always uses its stored
	 * flag.
	 */
	private boolean isCachedPostRead(FeedItem post) {
		boolean isRead = false;
		final String postId = post.getPostId();

		if (postId != null && readCache.get(postId) != null) {
			isRead = readCache.get(postId);
		} else {
			isRead = post.isPostRead();
		}

		return isRead;
	}

	/**
	 * Case-insensitive linear scan over mSubs; a later match overwrites an earlier one, and a URL
	 * with no match gives an empty title.
	 */
	private String getCachedSubTitle(String feedUrl) {
		Subscription s = null;
		for (Subscription subTemp : mSubs) {
			if (subTemp.getUrlString().equalsIgnoreCase(feedUrl)) {
				s = subTemp;
			}
		}

		return s == null ? "" : s.getTitle();
	}

	/**
	 * Draws three kinds of row from one layout: the more footer, the end marker and a normal post,
	 * told apart by the post URL.
	 */
	private class FeedAdapter extends ArrayAdapter<FeedItem> {

		FeedAdapter(Context context, int textViewResourceId, List<FeedItem> objects) {
			super(context, textViewResourceId, objects);
		}

		/**
		 * Recycled rows keep their PostHolder in the view tag; each branch resets the containers
		 * and the content click listener, so a row does not carry over state from the item it
		 * showed before.
		 */
		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_item_post, parent, false);
				PostHolder holder = new PostHolder(convertView);
				convertView.setTag(holder);
			}
			PostHolder holder = (PostHolder) convertView.getTag();
			final FeedItem post = getItem(position);

			if (post.getPostURL() != null && post.getPostURL().equals("-1")) {
				holder.postContainer.setVisibility(View.GONE);
				holder.btnButtonBar.setVisibility(View.GONE);
				holder.dividerBar.setVisibility(View.VISIBLE);
				holder.dividerEnd.setVisibility(View.GONE);
				// Cleared so a recycled footer row does not open the post it showed earlier.
				holder.contentContainer.setOnClickListener(null);

			} else if (post.getPostURL() != null && post.getPostURL().equals("-2")) {
				holder.postContainer.setVisibility(View.GONE);
				holder.btnButtonBar.setVisibility(View.GONE);
				holder.dividerBar.setVisibility(View.GONE);
				holder.dividerEnd.setVisibility(View.VISIBLE);

				// Clear all onClick listeners
				holder.contentContainer.setOnClickListener(null);

			} else {
				holder.postContainer.setVisibility(View.VISIBLE);
				holder.btnButtonBar.setVisibility(View.VISIBLE);
				holder.dividerBar.setVisibility(View.GONE);
				holder.dividerEnd.setVisibility(View.GONE);

				if (mPrefShowImages && post.getPostImageURL() != null) {
					holder.ivPostImage.setVisibility(View.VISIBLE);
					// RGB_565 uses two bytes per pixel instead of four, halving image memory; fit
					// scales to the view's measured size and centerInside keeps the whole image
					// visible.
					mPicasso.load(post.getPostImageURL()).config(Bitmap.Config.RGB_565).placeholder(R.drawable.image_placeholder).fit()
							.centerInside().into(holder.ivPostImage);
				} else {
					holder.ivPostImage.setVisibility(View.GONE);
				}

				// Titles are parsed as HTML so entities and tags in feed titles render as text.
				holder.tvPostTitle.setText(Html.fromHtml(post.getPostTitle()));

				if (mPrefTimestamps) {
					holder.tvTimestamp.setVisibility(View.VISIBLE);
					holder.tvTimestamp.setText(post.getPostPublishedDateString());
				} else {
					holder.tvTimestamp.setVisibility(View.GONE);
				}

				// Depending on preference, either use short excerpt or allow excerpt to take up unlimited space
				if (mPrefShortExcerpt) {
					holder.tvPostExcerpt.setText(post.getPostExcerptPlaintext());

					holder.tvPostExcerpt.setMaxLines(2);
					holder.tvPostExcerpt.setEllipsize(TextUtils.TruncateAt.END);
				} else {
					holder.tvPostExcerpt.setText(post.getPostContentSpannableWithoutImages());
					holder.tvPostExcerpt.setMaxLines(Integer.MAX_VALUE);
					holder.tvPostExcerpt.setEllipsize(null);
				}

				// Feed names are shown only when posts from several feeds are mixed in one list.
				if (FeedUtils.areAllFeedsSelected()) {
					holder.tvFeedTitle.setVisibility(View.VISIBLE);
					holder.tvFeedTitle.setText(Html.fromHtml(getCachedSubTitle(post.getFeedUrl())));
				} else {
					holder.tvFeedTitle.setVisibility(View.GONE);
				}

				if (isCachedPostRead(post)) {
					holder.postContainer.setAlpha(POST_TRANSPARENT);
					holder.btnMarkAsRead.setText(R.string.mark_unread);
				} else {
					holder.postContainer.setAlpha(POST_VISIBLE);
					holder.btnMarkAsRead.setText(R.string.mark_read);
				}

				// Opening a post marks it read in the database and in the cache first, so the row
				// is already dimmed when the user comes back.
				holder.contentContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						DBHelper.getInstance(mContext).markPostAsRead(post);

						readCache.put(post.getPostId(), true);
						mAdapter.notifyDataSetChanged();

						Intent intent = new Intent(mContext, PostActivity.class);

						// Pass only the id; the post activity looks the post up itself
						intent.putExtra("postId", post.getPostId());

						startActivity(intent);
					}
				});

				// Builds a three-option dialog for the post's subscription; the order of the items
				// must match switch cases 0 to 2.
				holder.btnMore.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Look up the subscription this post belongs to
						final Subscription sub = DBHelper.getInstance(mContext).getSub(post.getFeedUrl());

						CharSequence[] items = { StringUtils.abbreviate(getString(R.string.view) + " " + sub.getTitle(), OPTION_CHAR_LIMIT),
								StringUtils.abbreviate(getString(R.string.copy_url), OPTION_CHAR_LIMIT),
								StringUtils.abbreviate(getString(R.string.remove) + " " + sub.getTitle(), OPTION_CHAR_LIMIT) };
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

						builder.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								switch (item) {
								case 0:
									// View feed
									tracker.send(new HitBuilders.EventBuilder().setCategory("BTN").setAction("viewFeed").setLabel("external")
											.build());
									displayFeed(sub.getUrlString(), true, true);
									break;
								case 1:
									// Copy url
									tracker.send(new HitBuilders.EventBuilder().setCategory("BTN").setAction("copyUrl").setLabel("external")
											.build());

									ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
									// Copies the post's own link, not the feed URL.
									ClipData clip = ClipData.newPlainText("label", post.getPostURL());
									clipboard.setPrimaryClip(clip);

									Toast.makeText(mContext, getString(R.string.url_copied_to_clipboard), Toast.LENGTH_LONG).show();

									break;
								case 2:
									// Remove
									// Save it beforehand to use after
									String selFeed = FeedUtils.getSelectedFeed();
									// Removes the subscription row keyed by its URL in _id, then
									// every stored post whose feed is that URL, before
									// redisplaying.
									getContentResolver().delete(SubsContentProvider.CONTENT_URI, "_id = ?",
											new String[] { sub.getUrlString() });
									getContentResolver().delete(PostsContentProvider.CONTENT_URI, "feed = ?",
											new String[] { sub.getUrlString() });

									if (selFeed == null || selFeed.isEmpty() || selFeed.equals(sub.getUrlString())) {
										// All or no feed selected or just removed the single currently viewed feed
										displayFeed(null, false, true);
									} else {
										displayFeed(selFeed, false, true);
									}
									break;
								}
							}
						});
						AlertDialog alert = builder.create();

						alert.show();
					}
				});

				holder.btnShare.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						tracker.send(new HitBuilders.EventBuilder().setCategory("BTN").setAction("share").setLabel("external").build());

						FeedUtils.share(mContext, post);
					}
				});

				// Toggles from the state the row currently shows, cached value first, and writes
				// the new state to both the database and the cache.
				holder.btnMarkAsRead.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isCachedPostRead(post)) {
							tracker.send(new HitBuilders.EventBuilder().setCategory("BTN").setAction("markUnread").setLabel("external").build());

							DBHelper.getInstance(mContext).markPostAsUnread(post);
							readCache.put(post.getPostId(), false);
							mAdapter.notifyDataSetChanged();
						} else {
							tracker.send(new HitBuilders.EventBuilder().setCategory("BTN").setAction("markRead").setLabel("external").build());

							DBHelper.getInstance(mContext).markPostAsRead(post);
							readCache.put(post.getPostId(), true);
							mAdapter.notifyDataSetChanged();
						}
					}
				});

				holder.btnReadMore.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						tracker.send(new HitBuilders.EventBuilder().setCategory("BTN").setAction("viewInBrowser").setLabel("external").build());
						DBHelper.getInstance(mContext).markPostAsRead(post);
						readCache.put(post.getPostId(), true);
						mAdapter.notifyDataSetChanged();

						// Passes the whole post as an extra, unlike the PostActivity path, which
						// sends only the id.
						Intent intent = new Intent(getBaseContext(), ExternalSiteActivity.class);
						intent.putExtra("FeedItem", post);
						startActivity(intent);
					}
				});
			}

			return convertView;
		}
	}
}

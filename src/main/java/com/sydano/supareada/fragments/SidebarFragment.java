/*
 * Shows the list of subscriptions in a sidebar, backed by a cursor from DBHelper.getSubs, with
 * header buttons for all posts, adding a feed and settings. The cursor is replaced in onResume and
 * again whenever anything under the posts content URI changes; SubsObserver handles those changes
 * and is registered only between onResume and onPause. onDestroyView drops the cursor. Tapping a
 * row opens that feed in MainActivity. A long press offers three actions: copy URL, mark all read
 * and delete.
 */
package com.sydano.supareada.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sydano.supareada.R;
import com.sydano.supareada.SupaReada;
import com.sydano.supareada.activities.MainActivity;
import com.sydano.supareada.activities.SettingsActivity;
import com.sydano.supareada.db.DBHelper;
import com.sydano.supareada.model.Subscription;
import com.sydano.supareada.provider.PostsContentProvider;
import com.sydano.supareada.provider.SubsContentProvider;
import com.sydano.supareada.util.FeedUtils;

import java.util.Locale;

public class SidebarFragment extends Fragment {

	private ListView mListView;
	private LinearLayout mListViewHeader;
	private ImageButton addButton;
	private ImageButton allSubsButton;
	private ImageButton settingsButton;

	private Context mContext;
	/**
	 * Created in onCreateView; its cursor is swapped in onResume, in SubsObserver.onChange and in
	 * onDestroyView.
	 */
	CursorAdapter mCursorAdapter;
	/**
	 * Non-null only between onResume and onPause.
	 */
	private ContentObserver mContentObserver;

	/**
	 * The unread-sort preference passed to getSubs; re-read on each resume so later observer
	 * refreshes use the latest ordering.
	 */
	private boolean mPrefUnreadSort;
	private Tracker tracker;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		mContext = getActivity();
		tracker=((SupaReada) getActivity().getApplication()).getDefaultTracker();

		View root = inflater.inflate(R.layout.fragment_sidebar, container, false);
		mListView = root.findViewById(R.id.list_view);

		/* Setting up list header */
		mListViewHeader = root.findViewById(R.id.list_view_header);
		allSubsButton = mListViewHeader.findViewById(R.id.button_all_posts);
		addButton = mListViewHeader.findViewById(R.id.button_add_feed);
		settingsButton = mListViewHeader.findViewById(R.id.btn_settings);

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("BTN")
						.setAction("sidebar")
						.setLabel("addButton")
						.build());
				// An empty string opens the add-feed dialog with no URL filled in.
				FeedUtils.showAddFeedAlert(mContext, "");
			}
		});
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("BTN")
						.setAction("sidebar")
						.setLabel("settingsButton")
						.build());
				startActivity(new Intent(mContext, SettingsActivity.class));
			}
		});
		allSubsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("BTN")
						.setAction("sidebar")
						.setLabel("allSubs")
						.build());
				((MainActivity) getActivity()).displayFeed(null, true, true );
				// Rebinds the visible rows from the current cursor without querying again.
				mCursorAdapter.notifyDataSetChanged();
				Toast.makeText(getActivity(), mContext.getString(R.string.all_posts), Toast.LENGTH_LONG).show();
			}
		});

		/* Set up Custom List Adapter */
		mPrefUnreadSort = FeedUtils.isUnreadSortingEnabled(mContext);
		Cursor cursor = DBHelper.getInstance(mContext).getSubs(mPrefUnreadSort);
		// autoRequery is true, so the adapter also reacts to changes reported on the cursor
		// itself.
		mCursorAdapter = new SubsAdapter(mContext, cursor, true);
		mListView.setAdapter(mCursorAdapter);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		/* Refresh subs list when returning to screen */
		mPrefUnreadSort = FeedUtils.isUnreadSortingEnabled(mContext);
		// changeCursor closes the previous cursor, including the one opened in onCreateView.
		mCursorAdapter.changeCursor(DBHelper.getInstance(mContext).getSubs(mPrefUnreadSort));

		/* Initialize and Register ContentObserver to update on PostsProvider changes */
		mContentObserver = new SubsObserver();
		// notifyForDescendants is true, so a change to any URI under the posts content URI
		// triggers a refresh.
		getActivity().getContentResolver().registerContentObserver(PostsContentProvider.CONTENT_URI, true, mContentObserver);
	}

	@Override
	public void onPause() {
		super.onPause();
		/* Unregister and destroy ContentObserver that updates on PostsProvider changes */
		getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
		mContentObserver = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		/* Close the adapter's last subscription cursor */
		mCursorAdapter.changeCursor(null);
	}

	/**
	 * Custom ListView adapter to add feeds to the Sidebar ListView.
	 * Uses list_item_subscription as the layout for each item in list.
	 */
	public class SubsAdapter extends CursorAdapter {
		/**
		 * Context used to build the long-press dialog and to reach DBHelper.
		 */
		private Context myContext;

		SubsAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
			myContext=context;
		}

		/**
		 * Inflates the row layout for a subscription
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.list_item_subscription, parent, false);
		}

		/**
		 * Binds subscription model information to fields within row layout view
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// A Subscription is built from the current row and captured as final, because the
			// cursor moves to other rows after bindView returns and the listeners need this row's
			// data.
			final Subscription sub = new Subscription(cursor);
			/* Get views to bind information to */
			TextView titleTV = view.findViewById(R.id.row_title);
			TextView countTV = view.findViewById(R.id.row_count);

			// Titles may contain HTML entities or markup, so they are rendered through
			// Html.fromHtml.
			titleTV.setText(Html.fromHtml(sub.getTitle()));
			// A count of zero or less shows nothing; a count of 7 shows "7", formatted for the
			// default locale.
			if (sub.getUnreadCount() <= 0) {
				countTV.setText("");
			} else {
				countTV.setText(String.format(Locale.getDefault(), "%d", sub.getUnreadCount()));
			}

			/* Set OnClickListener to open the feed */
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainActivity) getActivity()).displayFeed(sub.getUrlString(), true, true);
					notifyDataSetChanged();
				}
			});

			/* Set OnLongClickListener to show Sub options */
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The order of this array matches switch cases 0, 1 and 2 below.
					final CharSequence[] items = {getString(R.string.copy_url), getString(R.string.mark_all_read), getString(R.string.delete)};
					AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							switch (item) {
								case 0:
									tracker.send(new HitBuilders.EventBuilder()
											.setCategory("BTN")
											.setAction("sidebarLongPress")
											.setLabel("copyUrl")
											.build());

									ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
									ClipData clip = ClipData.newPlainText("label", sub.getUrlString());
									clipboard.setPrimaryClip(clip);
									Toast.makeText(getActivity(), "url copied to clipboard", Toast.LENGTH_LONG).show();
									break;

								case 1:
									tracker.send(new HitBuilders.EventBuilder()
											.setCategory("BTN")
											.setAction("sidebarLongPress")
											.setLabel("markAllRead")
											.build());
									// Only this subscription's URL is passed, so only its posts
									// are marked read.
									DBHelper.getInstance(myContext).markAllAsRead(new String[]{sub.getUrlString()});
									// If this feed is open, it is shown again. If the all-posts
									// view is open (selected feed is null), that view is
									// refreshed. If a different feed is open, nothing is
									// redisplayed.
									if (sub.getUrlString().equals(FeedUtils.getSelectedFeed())) {
										((MainActivity) getActivity()).displayFeed(sub.getUrlString(), false, true);
									} else {
										if (FeedUtils.getSelectedFeed() == null)
											((MainActivity) getActivity()).displayFeed(null, false, true);
									}
									break;
								case 2:
									tracker.send(new HitBuilders.EventBuilder()
											.setCategory("BTN")
											.setAction("sidebarLongPress")
											.setLabel("deleteSub")
											.build());
									// Subscriptions are keyed by URL in _id, and posts are matched
									// by URL in the feed column, so both deletes use the same
									// value.
									getActivity().getContentResolver().delete(SubsContentProvider.CONTENT_URI, "_id = ?", new String[]{sub.getUrlString()});
									getActivity().getContentResolver().delete(PostsContentProvider.CONTENT_URI, "feed = ?", new String[]{sub.getUrlString()});
									String selFeed = FeedUtils.getSelectedFeed();
									// An empty or null selection, or deleting the feed that is
									// open, falls back to the all-posts view.
									if ((selFeed == null || selFeed.isEmpty()) || sub.getUrlString().equals(selFeed)) {
										((MainActivity) getActivity()).displayFeed(null, false, true);
									}
									break;
							}
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
					return true;
				}
			});

		}


	}

	/**
	 * Observer that reloads the sidebar list when posts change
	 */
	public class SubsObserver extends ContentObserver {
		SubsObserver() {
			// The Handler is bound to the looper of the thread that creates the observer
			// (onResume), so onChange runs there and can update the adapter.
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Re-queries with the cached sort flag; changeCursor closes the replaced cursor.
			mCursorAdapter.changeCursor(DBHelper.getInstance(mContext).getSubs(mPrefUnreadSort));
		}
	}
}

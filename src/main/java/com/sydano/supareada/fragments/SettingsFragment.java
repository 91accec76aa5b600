/*
 * Builds the settings screen from the preferences XML and wires up three preferences: OPML import
 * opens a paste dialog, OPML export copies the generated OPML to the clipboard, and contact opens
 * a feedback form that sends its text as an analytics event. showImportOPMLAlert calls itself
 * again with fail=true and the raw text whenever parsing finds no URLs or loading fails, so the
 * user can edit and retry. When loading succeeds, the progress dialog closes and MainActivity is
 * brought to the front with CLEAR_TOP.
 */
package com.sydano.supareada.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sydano.supareada.R;
import com.sydano.supareada.SupaReada;
import com.sydano.supareada.activities.MainActivity;
import com.sydano.supareada.util.FeedMultiLoader;
import com.sydano.supareada.util.FeedUtils;

import java.util.Map;

public class SettingsFragment extends PreferenceFragment  {
	/**
	 * Set to the hosting activity in onCreate; every click listener and dialog below uses it.
	 */
	private Context mContext;

	/**
	 * The application's default tracker; all listeners in this fragment share it to send events.
	 */
	private Tracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		tracker = ((SupaReada) getActivity().getApplication()).getDefaultTracker();

		// The preferences must be inflated before findPreference runs, or the three lookups return
		// null and the listener calls below throw. The keys "importOpml", "exportOpml" and
		// "contact_key" must match the XML.
		addPreferencesFromResource(R.xml.preferences);

		Preference importOpml=findPreference("importOpml");
		Preference exportOpml=findPreference("exportOpml");
 		Preference contactPref = findPreference("contact_key");
		importOpml.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {

				//Send event pref
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("BTN")
						.setAction("importOPML")
						.build());
				// fail=false opens an empty prompt, so the null failedOpml is never read.
				showImportOPMLAlert(mContext, false, null);
				return true;
			}

		});

		exportOpml.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				//Send event pref
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("BTN")
						.setAction("exportOPML")
						.build());
				String opml = FeedUtils.generateOPML(mContext);
				ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
				// The clip has an empty label and holds the whole OPML document as plain text.
				ClipData clip = ClipData.newPlainText("", opml);
				clipboard.setPrimaryClip(clip);
				Toast.makeText(mContext, "OPML copied to clipboard", Toast.LENGTH_LONG).show();
				return true;
			}

		});
		contactPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Inflated with no parent because the AlertDialog supplies the container through
				// setView.
				LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.dialog_feedback, null);
				Button cancelBTN = linearLayout.findViewById(R.id.btn_cancel);
				Button submitBTN = linearLayout.findViewById(R.id.btn_submit);
				final EditText feedbackET = linearLayout.findViewById(R.id.feedback);
				final EditText emailET = linearLayout.findViewById(R.id.email);
				// The dialog is created before the button listeners so they can capture it as a
				// final variable and dismiss it.
				final AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();

				submitBTN.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String message = feedbackET.getText().toString();
						String email = emailET.getText().toString();
						Map<String, String> event = new HitBuilders.EventBuilder()
								.setCategory("feedback")
								.setAction(message+" FROM:"+email)
								.build();
						tracker.send(event);
						alertDialog.dismiss();
					}
				});
				cancelBTN.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				});
				alertDialog.setView(linearLayout);

				alertDialog.show();
				return true;
			}

		});


	}


	/**
	 * Shows a dialog with no title bar for pasting OPML; fail switches the title, pre-fills
	 * failedOpml and labels the button "retry" instead of "ok". On confirm it parses the text,
	 * loads every URL through FeedMultiLoader with a progress bar, and on any failure reopens
	 * itself.
	 */
	public void showImportOPMLAlert(final Context context, boolean fail, String failedOpml) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_opml_import_failed);

		TextView dialogTitleTV = dialog.findViewById(R.id.dialog_title);
		final EditText inputET = dialog.findViewById(R.id.opml_entry);
		Button buttonCancel = dialog.findViewById(R.id.btn_cancel);
		Button buttonRetry = dialog.findViewById(R.id.btn_retry);

		//Setting the correct text view based on the situation
		if (fail) {
			dialogTitleTV.setText(R.string.opml_import_failed);
		} else {
			dialogTitleTV.setText(R.string.enter_opml);
		}

		//Add faulty OPMl to edit txt and set selection to end of text
		if (fail) {
			inputET.setText(failedOpml);
			// Puts the caret after the pre-filled text, e.g. at index 120 for a 120-character
			// string.
			inputET.setSelection(inputET.getText().length());
		}

		//Set hint
		inputET.setHint(context.getString(R.string.hint_opml));

		//Force keyboard to show
		inputET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// The soft input mode is set only once the field gains focus, so the keyboard
					// stays up while the user edits.
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		//Cancel button
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		//Retry Button
		if (fail)
			buttonRetry.setText(R.string.retry);
		else
			buttonRetry.setText(R.string.ok);
		buttonRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissed first, so each outcome shows a fresh dialog: progress, a retry prompt,
				// or nothing.
				dialog.dismiss();
				final String rawOpml = inputET.getText().toString();
				final String[] feedUrls = FeedUtils.parseOPML(rawOpml);

				// Zero parsed URLs counts as a failed import and goes straight to the retry
				// dialog.
				if (feedUrls.length >= 1) {
					//Going to start running async tasks soon, show dialog
					final ProgressDialog progressDialog = new ProgressDialog(context);
					progressDialog.setMessage(context.getResources().getString(R.string.loading));
					// The bar counts feeds, e.g. with 4 URLs a progress of 2 fills it halfway.
					progressDialog.setMax(feedUrls.length);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setProgress(0);
					Drawable progressDrawable= ContextCompat.getDrawable(context, R.drawable.custom_progress_bar);
					progressDialog.setProgressDrawable(progressDrawable);
					progressDialog.setIndeterminate(false);
					// Not cancelable, so the user cannot dismiss it while feeds are loading.
					progressDialog.setCancelable(false);

					boolean canStart = FeedMultiLoader.loadFeeds(context, feedUrls,
							new FeedMultiLoader.ProcessingCallback() {
								@Override
								public void onStart() {

								}

								@Override
								public void onIncrement(int progress) {
									// Writes the loader's progress count straight into the bar.
									progressDialog.setProgress(progress);
								}

								@Override
								public void onSuccess() {
									progressDialog.dismiss();

									// Uses the fragment's activity context rather than the context
									// parameter.
									Intent intent = new Intent(mContext, MainActivity.class);
									// CLEAR_TOP finishes the activities above an existing
									// MainActivity, such as settings, and returns the user to the
									// feed list.
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);

								}

								@Override
								public void onFailure() {
									progressDialog.dismiss();
									//Display failure dialog
									showImportOPMLAlert(context, true, rawOpml);
								}
							});

					// The progress dialog is shown only when loadFeeds reports that it could
					// start.
					if (canStart) {
						progressDialog.show();
					}
				} else {
					//Show failure dialog
					showImportOPMLAlert(context, true, rawOpml);
				}
			}
		});

		dialog.show();
	}



}

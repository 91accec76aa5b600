// Stand-in for a library that no package registry serves (see README.md).
package com.kobakei.ratethisapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

/**
 * Stand-in for the rate-this-app library (not served by any package registry). It counts launches,
 * keeps the first launch time, and once both pass fixed thresholds shows a plain dialog asking for
 * a rating, never again after it has been answered.
 */
public class RateThisApp {

    private static final String PREFS = "RateThisApp";
    private static final String KEY_LAUNCHES = "launch_times";
    private static final String KEY_FIRST_LAUNCH = "install_date";
    private static final String KEY_ANSWERED = "opt_out";
    private static final int MIN_LAUNCHES = 10;
    private static final long MIN_MILLIS = 7L * 24 * 60 * 60 * 1000;

    public static void onStart(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(KEY_FIRST_LAUNCH)) {
            editor.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCHES, prefs.getInt(KEY_LAUNCHES, 0) + 1).apply();
    }

    public static void showRateDialogIfNeeded(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean due = prefs.getInt(KEY_LAUNCHES, 0) >= MIN_LAUNCHES
                && System.currentTimeMillis() - prefs.getLong(KEY_FIRST_LAUNCH, 0) >= MIN_MILLIS;
        if (!due || prefs.getBoolean(KEY_ANSWERED, false)) {
            return;
        }
        DialogInterface.OnClickListener answered = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.edit().putBoolean(KEY_ANSWERED, true).apply();
            }
        };
        new AlertDialog.Builder(context).setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it.")
                .setPositiveButton("Rate now", answered).setNegativeButton("No, thanks", answered).show();
    }
}

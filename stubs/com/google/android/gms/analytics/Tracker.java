// Stand-in for a library that no package registry serves (see README.md).
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics library's Tracker (not served by any package registry). An analytics
 * service is not rebuilt here: each hit is written to the log and sent nowhere.
 */
public class Tracker {

    public static final String TAG = "Tracker";

    public void send(Map<String, String> params) {
        Log.i(TAG, String.valueOf(params));
    }
}

package com.sydano.supareada;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

public class SupaReada extends Application {

    private Tracker mTracker;

    /**
     * Gets the default Tracker for this Application, creating it on first use.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }
}

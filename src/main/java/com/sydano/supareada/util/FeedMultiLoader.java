/*
 * Starts one FeedLoader for each URL and routes all of their results into one Progress object.
 * Progress counts the finished loads and reports each count. After the last one it calls onSuccess
 * only if no load failed, and onFailure otherwise.
 */
package com.sydano.supareada.util;

import android.content.Context;

/**
 * Loads several feeds with FeedLoader and reports the progress on the main thread.
 */
public class FeedMultiLoader {

    public interface ProcessingCallback {
        void onStart();

        void onIncrement(int progress);

        void onSuccess();

        void onFailure();
    }

    /**
     * Returns whether loading started: false when there is no URL to load.
     */
    public static boolean loadFeeds(Context context, String[] urls, ProcessingCallback callback) {
        if (urls == null || urls.length == 0) {
            return false;
        }

        // onStart is called before any loader is executed, so it comes before every onIncrement.
        callback.onStart();
        Progress progress = new Progress(urls.length, callback);
        for (String url : urls) {
            FeedLoader loader = new FeedLoader(context);
            // All loaders share one Progress, and FeedLoader calls it from onPostExecute on the
            // main thread.
            loader.setFeedLoaderCallback(progress);
            loader.execute(url);
        }
        return true;
    }

    private static class Progress implements FeedLoader.FeedLoaderCallback {
        private final int mTotal;
        private final ProcessingCallback mCallback;
        private int mFinished = 0;
        private boolean mFailed = false;

        Progress(int total, ProcessingCallback callback) {
            mTotal = total;
            mCallback = callback;
        }

        @Override
        public void onSuccess(String url) {
            finished();
        }

        @Override
        public void onFailure(String originalUrl, Exception ex) {
            mFailed = true;
            finished();
        }

        private void finished() {
            mFinished++;
            // onIncrement receives the running count, for example 1, 2 and 3 for three feeds, and
            // the final result follows the third call.
            mCallback.onIncrement(mFinished);
            if (mFinished == mTotal) {
                // A single failure makes the whole run report onFailure, although the feeds that
                // loaded have already stored their data.
                if (mFailed) {
                    mCallback.onFailure();
                } else {
                    mCallback.onSuccess();
                }
            }
        }
    }
}

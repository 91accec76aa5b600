/*
 * Looks up each child view of one post row by id, once, in the constructor, and keeps the
 * references in public fields for the code that fills the row.
 */
package com.sydano.supareada.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydano.supareada.R;

/**
 * Holds the views of one list_item_post row, so that recycled rows skip the lookups.
 */
public class PostHolder {
    public View postContainer;
    public View btnButtonBar;
    public View dividerBar;
    public View dividerEnd;
    public View contentContainer;
    public ImageView ivPostImage;
    public TextView tvPostTitle;
    public TextView tvTimestamp;
    public TextView tvPostExcerpt;
    public TextView tvFeedTitle;
    public TextView btnMarkAsRead;
    public View btnMore;
    public View btnShare;
    public View btnReadMore;

    /**
     * A field is null when the row has no view with that id, since findViewById returns null
     * rather than throwing. The ImageView and TextView fields take the generic findViewById
     * result, so an id that names a view of another type throws ClassCastException here at
     * runtime.
     */
    public PostHolder(View row) {
        postContainer = row.findViewById(R.id.postContainer);
        btnButtonBar = row.findViewById(R.id.btnButtonBar);
        dividerBar = row.findViewById(R.id.dividerBar);
        dividerEnd = row.findViewById(R.id.dividerEnd);
        contentContainer = row.findViewById(R.id.contentContainer);
        ivPostImage = row.findViewById(R.id.ivPostImage);
        tvPostTitle = row.findViewById(R.id.tvPostTitle);
        tvTimestamp = row.findViewById(R.id.tvTimestamp);
        tvPostExcerpt = row.findViewById(R.id.tvPostExcerpt);
        tvFeedTitle = row.findViewById(R.id.tvFeedTitle);
        btnMarkAsRead = row.findViewById(R.id.btnMarkAsRead);
        btnMore = row.findViewById(R.id.btnMore);
        btnShare = row.findViewById(R.id.btnShare);
        btnReadMore = row.findViewById(R.id.btnReadMore);
    }
}

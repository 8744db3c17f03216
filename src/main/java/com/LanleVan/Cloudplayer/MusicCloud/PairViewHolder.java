package com.LanleVan.Cloudplayer.MusicCloud;

import android.widget.TextView;

//view holder object for recycling views
class PairViewHolder {
    /**
     * Cached title and subtitle views with two ids, kept in the tag.
     */
    TextView titleView;
    TextView subtitleView;
    long id, albumId;
}

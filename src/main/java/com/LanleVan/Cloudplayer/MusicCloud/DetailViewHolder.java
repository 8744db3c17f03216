package com.LanleVan.Cloudplayer.MusicCloud;

import android.widget.TextView;

//viewholder object for recycling views
class DetailViewHolder {

    /**
     * Cached row views plus id and label, reused through the row's tag.
     */
    TextView titleView;
    TextView subtitleView;
    TextView durationView;
    long id;
    String label;
}

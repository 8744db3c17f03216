package com.LanleVan.Cloudplayer.MusicCloud;

import android.widget.ImageView;
import android.widget.TextView;

//view holder object for recycling views
class AlbumViewHolder {
    /**
     * albumId is what posted art loads compare against to drop stale images.
     */
    TextView titleView;
    ImageView albumArtView;
    long albumId;
}

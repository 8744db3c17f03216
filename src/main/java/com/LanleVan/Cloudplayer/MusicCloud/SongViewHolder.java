/*
 * Caches a song row's views plus its song and album ids; the adapters' art callbacks compare
 * against the album id.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import android.widget.ImageView;
import android.widget.TextView;

//viewholder object for recycling views
class SongViewHolder {

    TextView titleView;
    TextView artistView;
    TextView durationView;
    ImageView albumArtView;
    long songId;
    long albumId;
    String path;
}

package com.LanleVan.Cloudplayer.MusicCloud;

import android.widget.ImageView;

//viewholder object for recycling views
class ThemeViewHolder {
    /**
     * Cached theme image view plus the values read from its item.
     */
    ImageView imageView;
    int background;
    int preview;
    int code;
}

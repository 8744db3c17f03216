/*
 * Caches an app row's title and icon views with the item's id and package name.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import android.widget.ImageView;
import android.widget.TextView;

class AppViewHolder {
    TextView titleView;
    long id;
    ImageView iconView;
    String packageName;
}

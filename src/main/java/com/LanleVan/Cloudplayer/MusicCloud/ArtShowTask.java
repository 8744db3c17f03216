/*
 * Pairs the bitmap kept by BitmapTask with a target image view and album id; the constructor only
 * stores them, with no checks.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * BitmapTask that also carries the image view to show the bitmap in and the id it was loaded for.
 */
class ArtShowTask extends BitmapTask {
    ImageView imageView;
    long albumId;

    public ArtShowTask(Bitmap bitmap, ImageView imageView, long albumId) {
        super(bitmap);
        this.imageView = imageView;
        this.albumId = albumId;
    }
}

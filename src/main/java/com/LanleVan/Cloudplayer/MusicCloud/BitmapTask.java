/*
 * Runnable carrying one Bitmap, stored in a package-visible field by its constructor.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import android.graphics.Bitmap;

class BitmapTask implements Runnable {
    Bitmap bitmap;

    public BitmapTask(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void run() {

    }
}

package com.LanleVan.Cloudplayer.MusicCloud;

import android.graphics.Bitmap;

/**
 * Runnable that carries a bitmap. run does nothing unless overridden.
 */
class BitmapTask implements Runnable {
    Bitmap bitmap;

    public BitmapTask(Bitmap b) {
        bitmap = b;
    }

    @Override
    public void run() {

    }
}

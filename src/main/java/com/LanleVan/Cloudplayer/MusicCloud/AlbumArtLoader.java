package com.LanleVan.Cloudplayer.MusicCloud;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.io.InputStream;

//base thread for loading album art in the background
class AlbumArtLoader extends Thread {
    Context context;
    long albumId;
    ImageView imageView;
    Uri albumArtUri;
    InputStream inputStream;
    Uri imageUri;
    ContentResolver resolver;
    BitmapFactory.Options options;
    Bitmap bitmap;

    /**
     * The album id is appended to the album art URI by subclasses that override
     * run.
     */
    public AlbumArtLoader(Context context, long albumId, ImageView imageView) {
        this.context = context;
        this.albumId = albumId;
        this.imageView = imageView;
        this.albumArtUri = Uri.parse("content://media/external/audio/albumart");
        this.resolver = context.getContentResolver();
        this.options = new BitmapFactory.Options();
        // Decodes at half width and height, a quarter of the pixels.
        this.options.inSampleSize = 2;
    }

    /**
     * Does nothing; callers override run with the actual load.
     */
    @Override
    public void run() {
    }
}

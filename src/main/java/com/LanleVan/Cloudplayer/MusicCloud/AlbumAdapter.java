/*
 * Feeds a list view with one row per album, showing the album name in the asset font and its cover
 * art. Rows are reused through an AlbumViewHolder kept in each view's tag. After filling the
 * title, getView starts an AlbumArtLoader thread that decodes the art away from the caller and
 * posts the result back through a Handler. The image is applied only if the row still shows the
 * same album.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

//adapter for displaying album info in a list
public class AlbumAdapter extends BaseAdapter {
    ArrayList<Album> albums;
    LayoutInflater inflater;
    Context context;
    Typeface typeface;
    Handler handler;

    public AlbumAdapter(Context c, ArrayList<Album> albs) {
        this.albums = albs;
        this.context = c;
        this.inflater = LayoutInflater.from(this.context);
        this.typeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/ubuntu.ttf");
    }

    @Override
    public int getCount() {
        return albums.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        // Positions outside the list give -1 instead of throwing; inside, the row id is the
        // album's own id.
        if (arg0 >= 0 && arg0 < albums.size()) {
            return albums.get(arg0).getId();
        } else {
            return -1;
        }
    }

    @Override
    public View getView(int arg0, View arg1, ViewGroup arg2) {
        AlbumViewHolder holder;
        // Only a fresh row is inflated and has its child views looked up; a recycled row brings
        // its holder in its tag.
        if (arg1 == null) {
            arg1 = inflater.inflate(R.layout.albumlayout, null);
            holder = new AlbumViewHolder();
            holder.titleView = (TextView) arg1.findViewById(R.id.txt1);
            holder.albumArtView = (ImageView) arg1.findViewById(R.id.img1);
            arg1.setTag(holder);
        } else {
            holder = (AlbumViewHolder) arg1.getTag();
        }

        Album currAlbum = albums.get(arg0);
        try {
            holder.titleView.setText(currAlbum.getName());
            // Records which album the row now shows; the art callback compares against this value.
            holder.albumId = currAlbum.getId();
            holder.titleView.setTypeface(this.typeface);
        } catch (Exception e) {
        }

        try {
            // Made during getView, so it is bound to the calling thread's looper and the posted
            // task runs on that thread, where the ImageView may be touched.
            handler = new Handler();
            // The album id is appended to the album art URI.
            new AlbumArtLoader(context, currAlbum.getId(), holder.albumArtView) {

                public void run() {
                    try {
                        imageUri = ContentUris.withAppendedId(albumArtUri, albumId);
                        inputStream = resolver.openInputStream(imageUri);
                        bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                        inputStream.close();
                    } catch (Exception exception) {
                        bitmap = null;
                        try { inputStream.close(); } catch (Exception e) {}
                    }
                    handler.post(new ArtShowTask(bitmap, imageView, albumId) {

                        public void run() {
                            try {
                                // The row may have been recycled for another album while this
                                // thread ran, so a result whose album no longer matches the holder
                                // is dropped.
                                if (albumId == holder.albumId) {
                                    if (bitmap != null) {
                                        imageView.setImageBitmap(bitmap);
                                    } else {
                                        // A missing or unreadable art file leaves bitmap null, so
                                        // the bundled default art is shown instead.
                                        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.albumart2));
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }

            .start();

        } catch (Exception e) {
        }

        return arg1;
    }

}

/*
 * Feeds a list view with one selectable row per song: title and artist in the asset font, a
 * checkbox showing selection, and cover art. Selection is read from the hosting context, which is
 * cast to MultiSelect. Rows are recycled through a SongViewHolder in each view's tag. Art is
 * decoded on a background AlbumArtLoader thread and posted back through a Handler, then applied
 * only while the row still shows the same album.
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

//adapter for displaying song info in a list
public class CheckableSongAdapter extends BaseAdapter {
    ArrayList<Song> songs;
    LayoutInflater inflater;
    Context context;
    Typeface typeface;
    Handler handler;

    public CheckableSongAdapter(Context c, ArrayList<Song> theSongs) {
        this.songs = theSongs;
        this.context = c;
        this.inflater = LayoutInflater.from(this.context);
        this.typeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/ubuntu.ttf");
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        // Returns -1 for positions outside the list.
        if (arg0 >= 0 && arg0 < songs.size()) {
            return songs.get(arg0).getId();
        } else {
            return -1;
        }
    }

    @Override
    public View getView(int arg0, View arg1, ViewGroup arg2) {
        SongViewHolder holder;
        // Inflation and view lookups happen only for fresh rows; the checkbox is not cached in the
        // holder and is looked up on every call.
        if (arg1 == null) {
            arg1 = inflater.inflate(R.layout.songlayout11, null);
            holder = new SongViewHolder();
            holder.titleView = (TextView) arg1.findViewById(R.id.txt1);
            holder.artistView = (TextView) arg1.findViewById(R.id.txt2);
            holder.albumArtView = (ImageView) arg1.findViewById(R.id.img1);
            arg1.setTag(holder);
        } else {
            holder = (SongViewHolder) arg1.getTag();
        }

        Song currSong = songs.get(arg0);
        try {
            holder.titleView.setText(currSong.getTitle());
            holder.artistView.setText(currSong.getArtist());
            holder.titleView.setTypeface(this.typeface);
            holder.artistView.setTypeface(this.typeface);

        } catch (Exception e) {
        }

        try {
            CheckBox checkbox = (CheckBox) arg1.findViewById(R.id.checkbox);
            // Asks the hosting context whether this song id is selected; if the context is not a
            // MultiSelect, the cast throws, the catch swallows it and the checkbox is not updated.
            boolean selected = ((MultiSelect) context).isSelected(currSong.getId());
            checkbox.setChecked(selected);
        } catch (Exception e) {
        }

        // Set outside the try blocks so the holder names the current song and album even if text
        // binding failed; the art callback depends on albumId.
        holder.songId = currSong.getId();
        holder.albumId = currSong.getAlbumId();

        try {
            handler = new Handler();
            new AlbumArtLoader(context, currSong.getAlbumId(), holder.albumArtView) {

                public void run() {
                    try {
                        imageUri = ContentUris.withAppendedId(albumArtUri, albumId);
                        inputStream = resolver.openInputStream(imageUri);
                        bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                        inputStream.close();
                    } catch (Exception exception) {
                        bitmap = null;
                    }

                    handler.post(new ArtShowTask(bitmap, imageView, albumId) {

                        public void run() {
                            try {
                                // Compares album ids, not song ids: a late result for another song
                                // of the same album still applies and shows the same art, while
                                // another album's result is dropped.
                                if (albumId == holder.albumId) {
                                    if (bitmap != null) {
                                        imageView.setImageBitmap(bitmap);
                                    } else {
                                        // No art was found, so the default drawable fills the
                                        // slot.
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

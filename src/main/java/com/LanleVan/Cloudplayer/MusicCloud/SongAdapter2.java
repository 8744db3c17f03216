/*
 * Feeds a list view with one row per song: title, artist and a minutes:seconds duration in the
 * asset font, plus cover art. Rows are recycled through a SongViewHolder kept in each view's tag.
 * Each getView starts an AlbumArtLoader thread that decodes the album art off the calling thread.
 * The result is posted back through a Handler made on that thread and applied only if the row
 * still shows that album.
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

//adapter for displaying song info in a list
public class SongAdapter2 extends BaseAdapter {
    ArrayList<Song> songs;
    LayoutInflater inflater;
    Context context;
    Typeface typeface;
    Handler handler;

    public SongAdapter2(Context c, ArrayList<Song> theSongs) {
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
        // Only fresh rows are inflated; recycled rows reuse the holder from their tag and skip the
        // four view lookups.
        if (arg1 == null) {
            arg1 = inflater.inflate(R.layout.songlayout, null);
            holder = new SongViewHolder();
            holder.titleView = (TextView) arg1.findViewById(R.id.txt1);
            holder.artistView = (TextView) arg1.findViewById(R.id.txt2);
            holder.durationView = (TextView) arg1.findViewById(R.id.txt4);
            holder.albumArtView = (ImageView) arg1.findViewById(R.id.img1);
            arg1.setTag(holder);
        } else {
            holder = (SongViewHolder) arg1.getTag();
        }

        Song currSong = songs.get(arg0);
        try {
            holder.titleView.setText(currSong.getTitle());
            holder.artistView.setText(currSong.getArtist());
            // Turns milliseconds into whole seconds: 185000 gives 185 s, that is 3 minutes and 5
            // seconds. Minutes are not wrapped into hours, so 3725000 shows 62:05.
            long totsec = currSong.getDuration() / 1000;
            long minutes = totsec / 60;
            long seconds = totsec % 60;
            String duration = "";
            // Seconds below 10 get a leading zero, so 3 min 5 s reads 3:05 rather than 3:5.
            if (seconds < 10) {
                duration = Long.toString(minutes) + ":0" + Long.toString(seconds);
            } else {
                duration = Long.toString(minutes) + ":" + Long.toString(seconds);
            }
            holder.durationView.setText(duration);
            holder.titleView.setTypeface(this.typeface);
            holder.artistView.setTypeface(this.typeface);
            holder.durationView.setTypeface(this.typeface);
        } catch (Exception e) {
        }
        // Set outside the try so the holder names the current album even if text binding failed;
        // the art callback compares against albumId.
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
                                // Album ids are compared, not song ids: a late result for another
                                // track of the same album still applies and shows the same art,
                                // while another album's result is dropped.
                                if (albumId == holder.albumId) {
                                    if (bitmap != null) {
                                        imageView.setImageBitmap(bitmap);
                                    } else {
                                        // No art is available, so the default drawable is shown.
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

/*
 * Fills song rows with title, artist, an m:ss duration and album art. Text is set directly in
 * getView, while each call also starts a new thread that decodes the album's art through the
 * content resolver and posts the result back through a Handler. Because rows are recycled, the
 * posted task compares its album id with the one the holder now carries before touching the image.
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

public class SongAdapter extends BaseAdapter {
    ArrayList<Song> songs;
    LayoutInflater inflater;
    Context context;
    Typeface typeface;

    /**
     * Replaced by a new Handler on every getView call; the art thread reads this field when it
     * posts, so it uses whichever Handler was assigned last.
     */
    Handler handler;
    // Row layout; the song lists built on this adapter each set their own.
    int rowLayout = R.layout.songlayout5;

    public SongAdapter(Context c, ArrayList<Song> s) {
        songs = s;
        context = c;
        inflater = LayoutInflater.from(context);

        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ubuntu.ttf");
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public Object getItem(int p) {
        return null;
    }

    @Override
    public long getItemId(int p) {
        // Ids are the song ids, with -1 for positions outside the list.
        return (p >= 0 && p < songs.size()) ? songs.get(p).getId() : -1;
    }

    @Override
    public View getView(final int p, View convertView, ViewGroup parent) {
        final SongViewHolder holder;
        View v;

        if(convertView == null) {
            v = inflater.inflate(rowLayout, null);

            holder = new SongViewHolder();

            holder.titleView = (TextView)v.findViewById(R.id.txt1);
            holder.artistView = (TextView)v.findViewById(R.id.txt2);
            holder.durationView = (TextView)v.findViewById(R.id.txt4);

            holder.albumArtView = (ImageView)v.findViewById(R.id.img1);

            v.setTag(holder);
        }
        else {
            v = convertView;
            holder = (SongViewHolder)(v.getTag());
        }

        final Song song = songs.get(p);

        try {

            holder.titleView.setText(song.getTitle());
            holder.artistView.setText(song.getArtist());

            // Duration is treated as milliseconds: 185000 gives 185 s, then 3 min and 5 s, shown
            // as "3:05" because seconds under 10 get a leading zero.
            long visibleDuration = song.getDuration()/1000;

            long visibleDurationMin = visibleDuration/60;
            long visibleDurationSec = visibleDuration%60;

            String duration;

            if(visibleDurationSec < 10) {
                duration = Long.toString(visibleDurationMin) + ":0" + Long.toString(visibleDurationSec);
            }
            else {
                duration = Long.toString(visibleDurationMin) + ":" + Long.toString(visibleDurationSec);
            }

            holder.durationView.setText(duration);

            holder.titleView.setTypeface(typeface);
            holder.artistView.setTypeface(typeface);
            holder.durationView.setTypeface(typeface);
        }
        catch(Exception e) {

        }

        // Written outside the try, so the album check in the posted task sees this row's album
        // even if text binding failed.
        holder.songId = song.getId();
        holder.albumId = song.getAlbumId();

        //album art
        try {
            // new Handler() binds to the Looper of the thread running getView.
            handler = new Handler();
            // Fields such as albumArtUri, resolver, options and imageView come from
            // AlbumArtLoader; run is overridden so the stream is opened and decoded on this new
            // thread.
            Thread artTask = new AlbumArtLoader(context, song.getAlbumId(), holder.albumArtView) {

                @Override
                public void run() {
                    try {
                        // The art URI is the base art URI with the album id appended; any failure
                        // while opening or decoding leaves bitmap null, which selects the default
                        // drawable later.
                        imageUri = ContentUris.withAppendedId(albumArtUri, albumId);
                        inputStream = resolver.openInputStream(imageUri);
                        bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                        inputStream.close();
                    }
                    catch(Exception e) {
                            bitmap = null;
                    }

                    //run on UI thread
                    handler.post(new ArtShowTask(bitmap, imageView, albumId) {
                        @Override
                        public void run() {
                            try {
                                // skip if the row was recycled for another album meanwhile
                                if(albumId != holder.albumId) return;

                                if(bitmap != null) {
                                    imageView.setImageBitmap(bitmap);
                                }
                                else
                                {
                                    // A null bitmap, from missing art or a failed decode, falls
                                    // back to albumart2 so a recycled row does not keep the
                                    // previous song's image.
                                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.albumart2));
                                }
                            }
                            catch(Exception e) {

                            }
                        }
                    });
                }
            };
            artTask.start();
        } catch(Exception e) {

        }

        return v;
    }
}

/*
 * Binds a list of Playlist objects to list rows, recycling views through a holder stored in each
 * row's tag. Besides the text, getView records the playlist id and album id on the holder of the
 * row it returns.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter showing each Playlist entry as a playlist row: title plus song count.
 */
public class PlaylistAdapter extends BaseAdapter {
    Typeface typeface;
    ArrayList<Playlist> playlists;
    LayoutInflater inflater;
    Context context;
    public PlaylistAdapter(Context c, ArrayList<Playlist> pls) {
        playlists=pls;
        context = c;
        inflater = LayoutInflater.from(context);
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ubuntu.ttf");
    }

    @Override
    public int getCount() {
        return playlists.size();
    }

    @Override
    public Object getItem(int p) {
        return null;
    }

    @Override
    public long getItemId(int p) {
        // Ids come from the playlist itself rather than its position; out-of-range positions give
        // -1.
        return (p >= 0 && p < playlists.size()) ? playlists.get(p).getId() : -1;
    }

    @Override
    public View getView(int p, View c, ViewGroup arg2) {
        PairViewHolder holder;
        View v;

        // Only a null convertView inflates a new row; otherwise the earlier holder is read back
        // from the tag.
        if(c == null) {
            v = inflater.inflate(R.layout.playlistlayout, null);

            holder = new PairViewHolder();

            holder.titleView = (TextView) v.findViewById(R.id.txt1);
            holder.subtitleView = (TextView) v.findViewById(R.id.txt2);

            v.setTag(holder);
        }
        else {
            v = c;
            holder = (PairViewHolder)v.getTag();
        }

        Playlist playlist = playlists.get(p);

        try {
            holder.titleView.setText(playlist.getName());

            String count = Integer.toString(playlist.getCount());

            // The singular string is used only for exactly one song: 1 gives "1 " plus
            // R.string.song, while 0 or 2 use R.string.songs.
            String countText = (playlist.getCount() == 1) ? count + " " + context.getResources().getString(R.string.song) : count + " " + context.getResources().getString(R.string.songs);

            holder.subtitleView.setText(countText);

            holder.titleView.setTypeface(typeface);
            holder.subtitleView.setTypeface(typeface);
        }
        catch(Exception e) {

        }

        // Set outside the try, so the ids are updated even if setting the text or font threw.
        holder.id = playlist.getId();
        holder.albumId = playlist.getAlbumId();

        return v;
    }
}

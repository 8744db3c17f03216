/*
 * Turns a list of Artist objects into list rows, inflating the row layout only when no recycled
 * view is given and otherwise reusing the holder kept in that view's tag. Each call writes the
 * name and a songs-and-albums line in the asset font, then stores the name in the holder. The list
 * is held by reference, so changes made to it show on the next redraw.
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
 * Adapter showing each Artist as a row: name plus song and album counts. The row's tag is a
 * SongViewHolder whose path holds the artist name, which artistclicked sends on.
 */
public class ArtistAdapter extends BaseAdapter {
    Typeface typeface;
    ArrayList<Artist> artists;
    LayoutInflater inflater;
    Context context;
    public ArtistAdapter(Context c, ArrayList<Artist> arts) {
        artists=arts;
        context = c;
        inflater = LayoutInflater.from(context);
        // Loaded once per adapter and shared by every row; createFromAsset throws if the font
        // asset cannot be found.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ubuntu.ttf");
    }

    @Override
    public int getCount() {
        return artists.size();
    }

    @Override
    public Object getItem(int p) {
        // Always null, so callers identify a row through getItemId or the row's tag instead.
        return null;
    }

    @Override
    public long getItemId(int p) {
        // Positions outside the list give -1 instead of throwing; valid ones give the artist's id.
        return (p >= 0 && p < artists.size()) ? artists.get(p).getId() : -1;
    }

    @Override
    public View getView(int p, View c, ViewGroup arg2) {
        SongViewHolder holder;
        View v;

        // A null convertView means there is no row to recycle; otherwise the holder stored in the
        // tag spares the findViewById calls.
        if(c == null) {
            v = inflater.inflate(R.layout.artistlayout, null);
            holder = new SongViewHolder();
            holder.titleView = (TextView) v.findViewById(R.id.txt1);
            holder.artistView = (TextView) v.findViewById(R.id.txt2);
            v.setTag(holder);
        }
        else {
            v = c;
            holder = (SongViewHolder)v.getTag();
        }

        Artist artist = artists.get(p);

        // Any exception while filling the texts is caught and ignored, and the holder's path below
        // is still set.
        try {
            holder.titleView.setText(artist.getName());
            // R.string.song and R.string.album only for a count of exactly 1.
            String songs = artist.getSongCount() + " " + context.getResources().getString(artist.getSongCount() == 1 ? R.string.song : R.string.songs);
            String albums = artist.getDistinctCount() + " " + context.getResources().getString(artist.getDistinctCount() == 1 ? R.string.album : R.string.albums);
            // With 3 songs on 1 album this joins "3 " plus the songs string and "1 " plus the
            // album string with a comma.
            holder.artistView.setText(songs + ", " + albums);
            holder.titleView.setTypeface(typeface);
            holder.artistView.setTypeface(typeface);
        }
        catch(Exception e) {

        }

        // Set outside the try on every call, so a recycled row's tag always names the artist now
        // shown in it.
        holder.path = artist.getName();

        return v;
    }
}

/*
 * Binds Genre objects to rows: with no recycled view it inflates the genre row and stores a
 * DetailViewHolder in the tag, otherwise it reuses that holder. Each call writes the name and a
 * song-count line in the asset font and then records the genre id in the holder.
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
 * Adapter showing each Genre as a row: name plus song count. The row's tag is a DetailViewHolder
 * whose id is the genre id, which genreclicked sends on.
 */
public class GenreAdapter extends BaseAdapter {
    Typeface typeface;
    ArrayList<Genre> genres;
    LayoutInflater inflater;
    Context context;
    public GenreAdapter(Context c, ArrayList<Genre> gens) {
        genres=gens;
        context = c;
        inflater = LayoutInflater.from(context);
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ubuntu.ttf");
    }

    @Override
    public int getCount() {
        return genres.size();
    }

    @Override
    public Object getItem(int p) {
        // Always null; rows are identified through getItemId or the holder's id.
        return null;
    }

    @Override
    public long getItemId(int p) {
        // A valid position gives that genre's id, any other position -1.
        return (p >= 0 && p < genres.size()) ? genres.get(p).getId() : -1;
    }

    @Override
    public View getView(int p, View c, ViewGroup arg2) {
        DetailViewHolder holder;
        View v;

        if(c == null) {
            v = inflater.inflate(R.layout.genrelayout, null);
            holder = new DetailViewHolder();
            holder.titleView = (TextView) v.findViewById(R.id.txt1);
            holder.subtitleView = (TextView) v.findViewById(R.id.txt2);
            v.setTag(holder);
        }
        else {
            v = c;
            holder = (DetailViewHolder)v.getTag();
        }

        Genre genre = genres.get(p);

        try {
            holder.titleView.setText(genre.getName());
            String count = Integer.toString(genre.getSongCount());
            // A count of 1 gives "1 " plus the song string; 0 or 5 use the songs string, as in "5
            // " plus it.
            String countText = (genre.getSongCount() == 1) ? count + " " + context.getResources().getString(R.string.song) : count + " " + context.getResources().getString(R.string.songs);
            holder.subtitleView.setText(countText);
            holder.titleView.setTypeface(typeface);
            holder.subtitleView.setTypeface(typeface);
        }
        catch(Exception e) {

        }

        // Outside the try, so the tag always carries this genre's id even when the texts could not
        // be set.
        holder.id = genre.getId();

        return v;
    }
}

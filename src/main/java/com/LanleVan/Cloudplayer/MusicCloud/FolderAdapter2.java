/*
 * Binds a list of Album entries that stand for folders to rows, reusing a recycled row's
 * DetailViewHolder from its tag and inflating a new row only when none is given. Each call writes
 * name and path in the asset font and then stores id and path in the holder, which the tap
 * handling reads later. The list is kept by reference.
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
 * Adapter showing each folder (an Album whose name is the folder name and path its full path) as
 * a row of name and path. The row's tag is a DetailViewHolder whose label is the full path, which
 * folderclicked sends on.
 */
public class FolderAdapter2 extends BaseAdapter {
    Typeface typeface;
    ArrayList<Album> folders;
    LayoutInflater inflater;
    Context context;
    public FolderAdapter2(Context c, ArrayList<Album> fls) {
        folders=fls;
        context = c;
        inflater = LayoutInflater.from(context);
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ubuntu.ttf");
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public Object getItem(int p) {
        return null;
    }

    @Override
    public long getItemId(int p) {
        // Folders carry no separate id here, so the position itself serves as the id; a position
        // outside the list gives -1.
        return (p >= 0 && p < folders.size()) ? p : -1;
    }

    @Override
    public View getView(int p, View c, ViewGroup arg2) {
        DetailViewHolder holder;
        View v;

        if(c == null) {
            v = inflater.inflate(R.layout.folderlayout, null);
            holder = new DetailViewHolder();
            holder.titleView = (TextView) v.findViewById(R.id.txt1);
            holder.subtitleView = (TextView) v.findViewById(R.id.txt2);
            v.setTag(holder);
        }
        else {
            v = c;
            holder = (DetailViewHolder)v.getTag();
        }

        Album folder = folders.get(p);

        // Exceptions while setting texts or fonts are caught and ignored, and the holder fields
        // below are still written.
        try {
            holder.titleView.setText(folder.getName());
            holder.subtitleView.setText(folder.getPath());
            holder.titleView.setTypeface(typeface);
            holder.subtitleView.setTypeface(typeface);
        }
        catch(Exception e) {

        }

        // Written after the try on every call, so a recycled row never keeps the previous folder's
        // id or path.
        holder.id = folder.getId();
        holder.label = folder.getPath();

        return v;
    }
}

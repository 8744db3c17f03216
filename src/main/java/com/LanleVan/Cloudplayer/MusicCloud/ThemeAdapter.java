/*
 * Feeds a list view with one preview image per theme item, recycling rows through a
 * ThemeViewHolder kept in each view's tag. The holder also keeps the item's background, preview
 * and code values, so they travel with the row.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

//adapter for displaying theme info in a list
public class ThemeAdapter extends BaseAdapter {
    ArrayList<ThemeItem> items;
    LayoutInflater inflater;
    Context context;
    Typeface typeface;

    public ThemeAdapter(Context c, ArrayList<ThemeItem> theitems) {
        this.items = theitems;
        this.context = c;
        this.inflater = LayoutInflater.from(this.context);
        this.typeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/ubuntu.ttf");
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        // Positions outside the list give -1.
        if (arg0 >= 0 && arg0 < items.size()) {
            // Row ids are theme codes, so two themes with the same code share an id.
            return items.get(arg0).getCode();
        } else {
            return -1;
        }
    }

    @Override
    public View getView(int arg0, View arg1, ViewGroup arg2) {
        ThemeViewHolder holder;
        // Only a fresh row is inflated and has its image view looked up; recycled rows reuse their
        // holder.
        if (arg1 == null) {
            arg1 = inflater.inflate(R.layout.my_theme_layout, null);
            holder = new ThemeViewHolder();
            holder.imageView = (ImageView) arg1.findViewById(R.id.img1);
            arg1.setTag(holder);
        } else {
            holder = (ThemeViewHolder) arg1.getTag();
        }

        ThemeItem currItem = items.get(arg0);
        // The holder's values are refreshed on every bind, so a recycled row carries the theme it
        // now shows.
        try {
            holder.background = currItem.getBackground();
            holder.preview = currItem.getPreview();
            holder.code = currItem.getCode();
            // The preview value is used as a drawable resource id.
            holder.imageView.setImageResource(currItem.getPreview());
        } catch (Exception e) {
        }

        return arg1;
    }
}

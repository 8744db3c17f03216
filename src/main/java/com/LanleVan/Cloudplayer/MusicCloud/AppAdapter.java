/*
 * Feeds a list view with one row per app item, showing its title in the asset font and an icon.
 * Rows are reused through an AppViewHolder stored in each view's tag. An item's id serves both as
 * the row id and as the icon's drawable resource id.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

//adapter for displaying app info in a list
public class AppAdapter extends BaseAdapter {
    ArrayList<AppItem> items;
    LayoutInflater inflater;
    Context context;
    Typeface typeface;

    public AppAdapter(Context c, ArrayList<AppItem> theitems) {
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
        // Out-of-range positions return -1 rather than throwing.
        if (arg0 >= 0 && arg0 < items.size()) {
            return items.get(arg0).getId();
        } else {
            return -1;
        }
    }

    @Override
    public View getView(int arg0, View arg1, ViewGroup arg2) {
        AppViewHolder holder;
        // Only fresh rows are inflated and have their views looked up; recycled rows reuse the
        // cached holder.
        if (arg1 == null) {
            arg1 = inflater.inflate(R.layout.my_app_layout, null);
            holder = new AppViewHolder();
            holder.titleView = (TextView) arg1.findViewById(R.id.txt1);
            holder.iconView = (ImageView) arg1.findViewById(R.id.img1);
            arg1.setTag(holder);
        } else {
            holder = (AppViewHolder) arg1.getTag();
        }

        // This lookup sits outside the try, so a position beyond the list throws instead of being
        // ignored.
        AppItem currItem = items.get(arg0);
        try {
            holder.titleView.setText(currItem.getTitle());
            holder.id = currItem.getId();
            holder.packageName = currItem.getPackageName();
            holder.titleView.setTypeface(this.typeface);
            holder.iconView.setImageResource(currItem.getId());
        } catch (Exception e) {
        }

        return arg1;
    }

}

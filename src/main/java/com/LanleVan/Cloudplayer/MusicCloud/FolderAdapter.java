/*
 * Feeds a list view one row per folder path string, showing the last path segment as the title and
 * the path as given as the subtitle, both in the Ubuntu font. Rows are recycled through a holder
 * kept in the view's tag, so getView inflates only when the list hands it no old row.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class FolderAdapter extends BaseAdapter {
    Typeface typeface;
    ArrayList<String> paths;
    LayoutInflater inflater;
    Context context;
    int rowLayout = R.layout.ignorefolders_layout;

    public FolderAdapter(Context c, ArrayList<String> folders) {
        paths = folders;
        context = c;
        inflater = LayoutInflater.from(context);

        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ubuntu.ttf");
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int p) {
        return null;
    }

    @Override
    public long getItemId(int p) {
        // The row position itself serves as the id; out-of-range positions give -1.
        return (p >= 0 && p < paths.size()) ? p : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DetailViewHolder holder;
        View view;

        // A null convertView means no recycled row is available, so a row is inflated and its two
        // text views are cached in a new holder.
        if(convertView == null) {
            view = inflater.inflate(rowLayout, null);

            holder = new DetailViewHolder();

            holder.titleView = (TextView)view.findViewById(R.id.txt1);
            holder.subtitleView = (TextView)view.findViewById(R.id.txt2);

            view.setTag(holder);
        }
        else {
            view = convertView;
            holder = (DetailViewHolder)(view.getTag());
        }

        String fPath = paths.get(position);

        try {
            File f = new File(fPath);

            holder.titleView.setText(f.getName());
            holder.subtitleView.setText(f.getPath());
            // The holder keeps the resolved absolute path, so for a relative entry such as "Music"
            // it differs from the subtitle, which shows the string as stored.
            holder.label = f.getAbsolutePath();

            holder.titleView.setTypeface(typeface);
            holder.subtitleView.setTypeface(typeface);
        }
        catch(Exception e) {

        }

        return view;
    }
}

/*
 * Same behavior as SongAdapter; only the row layout id is replaced after the super constructor
 * returns.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import android.content.Context;

import java.util.ArrayList;

/**
 * SongAdapter with the row of FolderSongs.
 */
public class SongListAdapter extends SongAdapter {

    public SongListAdapter(Context c, ArrayList<Song> s) {
        super(c, s);
        rowLayout = R.layout.songlayout_folder;
    }
}

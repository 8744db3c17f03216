/*
 * Differs from SongAdapter only by its row layout, set once the super constructor has run.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import android.content.Context;

import java.util.ArrayList;

/**
 * SongAdapter with the row of AlbumSongs.
 */
public class SongAdapter3 extends SongAdapter {

    public SongAdapter3(Context c, ArrayList<Song> s) {
        super(c, s);
        rowLayout = R.layout.songlayout_album;
    }
}

/*
 * Keeps all of SongAdapter's row logic and only swaps the layout id once the super constructor has
 * run.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import android.content.Context;

import java.util.ArrayList;

/**
 * SongAdapter with the row of Favorites.
 */
public class FavoritesAdapter extends SongAdapter {

    public FavoritesAdapter(Context c, ArrayList<Song> s) {
        super(c, s);
        rowLayout = R.layout.songlayout_fav;
    }
}

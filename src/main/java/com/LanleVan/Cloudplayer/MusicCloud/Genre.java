/*
 * Holds a genre's id, name and the ids of its songs; the count is read from the list's size rather
 * than stored apart, so it always matches the current list.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import java.util.ArrayList;

//stores genre data
public class Genre {
    long id;
    String name;
    ArrayList<Long> songIds;

    /**
     * Keeps the list passed in rather than a copy, so later changes show through the getters. A
     * null list makes getSongCount throw.
     */
    public Genre(long genreID, String genreName, ArrayList<Long> songIds) {
        this.id = genreID;
        this.name = genreName;
        this.songIds = songIds;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Long> getSongIds() {
        return songIds;
    }

    public int getSongCount() {
        return songIds.size();
    }

}

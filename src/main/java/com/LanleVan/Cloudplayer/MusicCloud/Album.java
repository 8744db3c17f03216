/*
 * Keeps an album's id, name and path plus its songs in insertion order; addSong appends to the
 * list and getSong reads back by that same position.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import java.util.ArrayList;

public class Album {
    private long id;
    private String name, path;

    public Album(long id, String name, String path) {
        this.id = id;
        this.name = name;
        this.path = path;

        songs = new ArrayList<Song>();
    }

    private ArrayList<Song> songs;

    public long getId() {
        return id;
    }

    /**
     * Out-of-range indexes, negative or past the last song, give null instead of throwing.
     */
    public Song getSong(int index) {
        return (index >= 0 && index < songs.size()) ? songs.get(index) : null;
    }

    public void addSong(Song song) {
        songs.add(song);
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getSongCount() {
        return songs.size();
    }
}

/*
 * Holds an album's id, title and artist and collects its songs in a list it creates itself; only
 * the song count is exposed, never the songs themselves.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import java.util.ArrayList;

//stores album information
public class Album2 {

    private long id;
    private String title;
    private String artist;
    private ArrayList<Song> songs;

    /**
     * The song list starts empty and grows only through addSong, which keeps duplicates.
     */
    public Album2(long albumID, String albumTitle, String albumArtist) {
        this.id = albumID;
        this.title = albumTitle;
        this.artist = albumArtist;
        this.songs = new ArrayList<Song>();
    }

    public long getId() {
        return id;
    }

    public void addSong(Song theSong) {
        songs.add(theSong);
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public int getSongCount() {
        return songs.size();
    }
}

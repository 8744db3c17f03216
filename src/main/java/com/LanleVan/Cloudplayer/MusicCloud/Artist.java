/*
 * Holds an artist's id and name, collects their songs, and counts how many different album titles
 * those songs carry as they are added.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import java.util.ArrayList;

//stores artist data and includes additional that helps us organise details
public class Artist {

    private long id;
    private String name;
    private ArrayList<Song> songs;
    private int distinctCount;

    public Artist(long artistID, String artistName) {
        this.id = artistID;
        this.name = artistName;
        this.songs = new ArrayList<Song>();
        this.distinctCount = 0;
    }

    public long getId() {
        return id;
    }

    public void addSong(Song theSong) {
        // Scans the songs already added for an equal album title. The new song is added either
        // way, and the distinct count rises only on a first sighting: albums A, B, A give 3 songs
        // and a count of 2.
        boolean found = false;
        int x;
        for (x = 0; x < songs.size(); x++) {
            if (theSong.getAlbum().equals(songs.get(x).getAlbum())) {
                found = true;
                break;
            }
        }
        songs.add(theSong);

        if (!found) {
            this.distinctCount = this.distinctCount + 1;
        }
    }

    public String getName() {
        return name;
    }

    public int getSongCount() {
        return songs.size();
    }

    public int getDistinctCount() {
        return distinctCount;
    }
}

/*
 * Holds a playlist's id, name, track ids, per-track order numbers and an album id; the highest
 * order number and the track count are worked out once, in the constructor.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import java.util.ArrayList;

//stores song data and data that helps us organise songs
public class Playlist {

    private long id;
    private String title;
    private int maxNumber;
    private ArrayList<Long> trackIds;
    private ArrayList<Integer> numbers;
    private long albumId;
    private int count;

    public Playlist(long playlistID, String playlistName, ArrayList<Integer> songOrder, ArrayList<Long> tids, long albId) {
        this.id = playlistID;
        this.title = playlistName;
        this.numbers = songOrder;
        this.trackIds = tids;
        this.albumId = albId;
        // Starts at 0, so an empty or all-negative order list reports 0; orders 3, 1, 5 give 5.
        this.maxNumber = 0;
        for (int x = 0; x < songOrder.size(); x++) {
            if (songOrder.get(x) > maxNumber) {
                this.maxNumber = songOrder.get(x);
            }
        }
        // The count is fixed here from the track id list. Both lists are kept by reference and
        // returned as they are, so changes made through the getters update neither count nor
        // maxNumber.
        this.count = tids.size();
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return title;
    }

    public long getMaxNumber() {
        return maxNumber;
    }

    public ArrayList<Long> getSongIds() {
        return trackIds;
    }

    public int getCount() {
        return count;
    }

    public Long getAlbumId() {
        return albumId;
    }

    public ArrayList<Integer> getSongOrder() {
        return numbers;
    }
}

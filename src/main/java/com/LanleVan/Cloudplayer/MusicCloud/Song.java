/*
 * Record of one track's media store data, filled entirely by the constructor and read through
 * getters with no setters; the adapters read its id, album id, title, artist and duration.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

//stores a track's data from the media store
public class Song {

    private long id;
    private String title;
    private String artist;
    private String album;
    /**
     * Numeric album key, used to fetch cover art and to check recycled rows; album holds only the
     * title.
     */
    private long albumId;
    /**
     * Milliseconds as read by SongAdapter2, which divides it by 1000 to get seconds.
     */
    private long duration;
    private String path;
    private long dateAdded;
    private int track;

    public Song(long songID, String songTitle, String songArtist, String songAlbum, long albId, long dur,
                String songPath, long added, int trackNumber) {
        this.id = songID;
        this.title = songTitle;
        this.artist = songArtist;
        this.album = songAlbum;
        this.albumId = albId;
        this.duration = dur;
        this.path = songPath;
        this.dateAdded = added;
        this.track = trackNumber;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public long getAlbumId() {
        return albumId;
    }

    public long getDuration() {
        return duration;
    }

    public String getPath() {
        return path;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public int getTrackNumber() {
        return track;
    }
}

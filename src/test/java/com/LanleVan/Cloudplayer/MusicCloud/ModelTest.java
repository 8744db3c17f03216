/*
 * Unit tests of the plain model classes, with no Android runtime: Artist counting songs against
 * distinct albums, Playlist deriving its highest play order and its size, and Album returning null
 * for indexes outside its songs.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

public class ModelTest {

    /**
     * Builds a song whose id also gives its title "t" + id and its path, with only the album name
     * varying between calls.
     */
    private static Song song(long id, String album) {
        return new Song(id, "t" + id, "artist", album, id, 1000, "/m/" + id + ".mp3", 0, 1);
    }

    @Test
    public void artistCountsEachAlbumOnce() {
        Artist artist = new Artist(1, "artist");
        artist.addSong(song(1, "A"));
        artist.addSong(song(2, "B"));
        artist.addSong(song(3, "A"));
        assertEquals(3, artist.getSongCount());
        // Songs 1 and 3 share album "A", so 3 songs span 2 distinct albums.
        assertEquals(2, artist.getDistinctCount());
    }

    @Test
    public void playlistKeepsHighestPlayOrderAndItsCount() {
        ArrayList<Long> ids = new ArrayList<Long>(Arrays.asList(10L, 11L, 12L));
        Playlist playlist = new Playlist(5, "mix", new ArrayList<Integer>(Arrays.asList(3, 7, 2)), ids, 0);
        // The highest of the play orders 3, 7 and 2 is 7, not the last one given; a playlist with
        // no members yields 0.
        assertEquals(7, playlist.getMaxNumber());
        assertEquals(3, playlist.getCount());
        assertEquals(0, new Playlist(6, "empty", new ArrayList<Integer>(), new ArrayList<Long>(), 0).getMaxNumber());
    }

    @Test
    public void albumAnswersNullOutsideItsSongs() {
        Album album = new Album(1, "album", "/m");
        Song first = song(1, "album");
        album.addSong(first);
        assertSame(first, album.getSong(0));
        // Index 1 past the only song, and -1, both give null rather than throwing.
        assertNull(album.getSong(1));
        assertNull(album.getSong(-1));
    }
}
